/*
 * Checks that the permissions the event source store rebuilds for each registered permission
 * holder match the permissions in that holder's own permission store. getInstance keeps one
 * instance per current DatabaseAccess, registered under a fixed name as a post-access runner.
 * addPermissionHolder collects holder OIDs into a shared concurrent set, and run walks that set.
 * For each live holder, run compares its deep permission set with the event source's set for the
 * present moment. It gathers differences in both directions as text and reports them through a
 * single assertion; database failures during a comparison are rethrown as AssertionError.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.UserUtil;
import com.calnolio.user.metadata.eventsource.UserMetaDataImdbRoot;
import com.calnolio.user.shared.datamodel.PermissionData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.ParallelRequest;
import ln.imdb.PostDatabaseAccessRunner;
import ln.imdb.TimeoutException;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a {@link PostDatabaseAccessRunner}.  Its purpose is to check whether the permissions stored in the
 * event source for the registered {@link PermissionHolder}s match the permissions of their own
 * {@link PermissionStore}s.
 */
final class PermissionConsistencyChecker implements PostDatabaseAccessRunner {

    /**
     * getInstance uses this one key both to look up and to register the runner, so the two calls
     * find the same instance.
     */
    private static final String checkName = "UserMetaDataConsistencyCheck";

    /**
     * A concurrent key set, so adding OIDs while run iterates throws no
     * ConcurrentModificationException. Duplicate OIDs collapse, so each holder is compared once
     * per run however often it was added.
     */
    private final Set<Long> permissionHolderOids = ConcurrentHashMap.newKeySet();

    static @NotNull PermissionConsistencyChecker getInstance() {
        // The cast assumes anything registered under checkName on this DatabaseAccess is a
        // PermissionConsistencyChecker.
        PermissionConsistencyChecker postDatabaseAccessRunner = (PermissionConsistencyChecker)
                DatabaseAccess.current().getPostDatabaseAccessRunner(checkName);
        // The first call on a DatabaseAccess creates and registers the runner; later calls return
        // the registered instance, so holders added from several places share one set.
        if (postDatabaseAccessRunner == null) {
            postDatabaseAccessRunner = new PermissionConsistencyChecker();
            DatabaseAccess.current().addPostDatabaseAccessRunner(checkName, postDatabaseAccessRunner);
        }
        return postDatabaseAccessRunner;
    }

    /**
     * Private so instances come only through getInstance and are always registered.
     */
    private PermissionConsistencyChecker() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        final List<String> errorMessages = new ArrayList<>();
        for (final long permissionHolderOid : permissionHolderOids) {
            // Holders deleted since they were added are skipped, because loading them below would
            // throw.
            if (IdentifiableManager.current().isDeleted(permissionHolderOid)) {
                continue;
            }
            final PermissionHolder permissionHolder = IdentifiableManager.current()
                                                                         .getIdentifiableThrowRuntimeException(
                                                                                 permissionHolderOid);

            // The holder's own permission store is built here, inside the current access, before
            // the event-source read starts.
            final PermissionStore legacyPermissionStore = permissionHolder.createPermissionStore();

            // One timestamp per holder, so the event source is evaluated at a single point in
            // time.
            final UTC now = UTC.now();
            // The event-source side is read in its own read access of the user metadata module,
            // run through the database in parallel mode and awaited below.
            final ParallelRequest parallelRequest = new ParallelRequest(
                    UserUtil.USER_META_DATA_MODULE_ID,
                    AbstractModelRoot.current().createReadAccess("Test", "getPermissionStore", () ->
                            UserMetaDataImdbRoot.current()
                                                .getEventSourceStore()
                                                .generatePermissionDataAt(permissionHolderOid, now)));
            try {
                final PermissionData permissionData = Transaction.current().getIMDB()
                                                                 .getDatabase()
                                                                 .executeParallelAndWait(parallelRequest);
                // Both sides are flattened with their deep iterators into plain sets, so only set
                // membership is compared.
                final Set<Permission> legacyPermissions = IteratorUtil.buildSet(
                        legacyPermissionStore.getDeepPermissionIterator());
                final Set<Permission> eventSourcePermissions = IteratorUtil.buildSet(
                        permissionData.getPermissionStore().getDeepPermissionIterator());
                // Example: legacy {A, B} and event source {B, C} produce two messages: C as
                // missing in userPermission and A as missing in eventSourcePermission.
                if (!legacyPermissions.equals(eventSourcePermissions)) {
                    // The holder's name and ID prefix every message, which lets the sorted report
                    // below group lines by holder.
                    final String permissionHolderCharacterization =
                            permissionHolder.getName().stringValue() + " (" + permissionHolder.getID() + ")";
                    eventSourcePermissions.stream()
                                          .filter(Predicate.not(legacyPermissions::contains))
                                          .forEach(permission ->
                                                           errorMessages.add(
                                                                   permissionHolderCharacterization
                                                                           + ": Missing eventSourcePermission in userPermission " + permission)
                                                  );
                    legacyPermissions.stream()
                                     .filter(Predicate.not(eventSourcePermissions::contains))
                                     .forEach(permission ->
                                                      errorMessages.add(
                                                              permissionHolderCharacterization
                                                                      + ": Missing userPermission in eventSourcePermission " + permission)
                                             );
                }
            } catch (DatabaseException | DatabaseAccessException | TimeoutException e) {
                // Any failure of the parallel read aborts the whole run as an AssertionError,
                // whether or not assertions are enabled.
                throw new AssertionError(e);
            }
        }
        // The message is built only when assertions are enabled and the list is not empty. Sorting
        // keeps the report order independent of the set's iteration order.
        assert errorMessages.isEmpty() :
                "The following PermissionHolders have an inconsistency with their stored permissions in the event source:\n"
                        + errorMessages.stream()
                                       .sorted()
                                       .collect(Collectors.joining("\n"));
    }

    /**
     * Adding an OID already in the set has no effect.
     */
    void addPermissionHolder(long oid) {
        permissionHolderOids.add(oid);
    }
}
