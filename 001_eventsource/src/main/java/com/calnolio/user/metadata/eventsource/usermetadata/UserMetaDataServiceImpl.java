/*
 * Serves per-user metadata and permission-holder history from UserMetaDataImdbRoot. The per-user
 * data covers login locks, login times, password expiry, confirmation codes and blocking; the
 * history lives in an event source store. Each public method delegates to a few private helpers
 * that run the work as a named read or write access of the user metadata module, tagged with the
 * session's anonymous user id. Reads of per-user data return a given default when the user has no
 * metadata. Updates go through readMetaDataAsCurrentUser, which fetches the metadata with the
 * throwing lookup and attaches the session user when change-event management is active. Event
 * methods wrap their arguments in an EventUpdate, execute it against the store and, under
 * assertions, queue the affected holder for PermissionConsistencyChecker.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.changeevent.database.model.ChangeEventManagerHolder;
import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.PasswordSecurity;
import com.calnolio.user.database.model.UserUtil;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.UserMetaDataImdbRoot;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.DatabaseAccessRoleChangeUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.GroupChangedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.GroupKilledEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.GroupNameChangedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.HasAllPermissionsEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.LegacyAddGroupEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.LegacyAddGroupPermissionUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.LegacyAddPermissionUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.LegacyUserGroupCreatedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.UserAdministrationRoleChangeUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.UserCreatedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.UserGroupCreatedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.UserGroupPermissionChangedEventUpdate;
import com.calnolio.user.metadata.eventsource.eventlayer.updates.UserPermissionChangedEventUpdate;
import com.calnolio.user.server.DatabaseUserSessionHolder;
import com.calnolio.user.shared.datamodel.LoginAttemptContainer;
import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDBRoot;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UserMetaDataServiceImpl implements UserMetaDataService {

    @Override
    public IMDBRoot createRoot(@Nullable LNElement xml) {
        // The XML element may be null and is handed to the root constructor unchanged.
        return new UserMetaDataImdbRoot(xml);
    }

    @Override
    public LNElement getXMLElement(final String rootElementName) {
        // Serializes the current root's state under the element name the caller supplies.
        return UserMetaDataImdbRoot.current().getXMLElement(rootElementName);
    }


    /*
     * login lock
     */

    @Override
    public UTC_MS getLoginLockUntil(final long userOid) {
        // For users without metadata, the initial lock-until value of LoginLock is returned
        // instead of failing.
        return readMetaDataOrDefault(userOid, "getLoginLockUntil",
                                     md -> md.getLoginLock().getLoginLockUntil(),
                                     LoginLock.initialLoginLockUntil);
    }

    /**
     * Not part of the interface.
     */
    public UTC_MS getPlausibleLoginLockUntilForNonExistingUsers() {
        // Uses a fixed count of one failed attempt. The result is now plus the delay
        // PasswordSecurity gives that count, computed without any database access or user lookup.
        final int failedAttempts = 1;
        return UTC_MS.now().add(PasswordSecurity.getLoginDelayForFailedAttempts(failedAttempts));
    }

    @Override
    public UTC getLastLoginTime(final long userOid) {
        return readMetaDataOrDefault(userOid, "getLastLoginTime",
                                     UserMetaData::getLastLoginTime,
                                     UserMetaData.defaultLastLoginTime);
    }

    @Override
    public UTC_MS getLastSuccessfulLogin(final long userOid) {
        return readMetaDataOrDefault(userOid, "getLastSuccessfulLogin",
                                     md -> md.getLoginLock().getLastSuccessfulLogin(),
                                     LoginLock.initialLastSuccessfulLogin);
    }

    @Override
    public int getFailedLoginAttempts(final long userOid) {
        // A user without metadata reports zero failed attempts.
        return readMetaDataOrDefault(userOid, "getFailedLoginAttempts",
                                     md -> md.getLoginLock().getFailedAttemptCount(),
                                     0);
    }

    @Override
    public boolean isLockInEffect(final long userOid) {
        return readMetaDataOrDefault(userOid, "isLockInEffect",
                                     md -> md.getLoginLock().isLoginLocked(),
                                     false);
    }

    @Override
    public List<LoginAttemptContainer> collapseFailedLoginAttempts(final long userOid, final String clientName) {
        // Only the raw attempts from clients other than clientName are read inside the access;
        // conversion to containers happens after the read has returned. Without metadata, the
        // conversion gets an empty list.
        return LoginLogEntry.toAttemptContainers(readMetaDataOrDefault(userOid, "collapseFailedLoginAttempts",
                                                                       md -> md.getLoginLock()
                                                                               .getAttemptsExceptClient(clientName),
                                                                       Collections.emptyList()));
    }

    @Override
    public UTC getPasswordInvalidAfter(final long userOid) {
        return readMetaDataOrDefault(userOid, "getPasswordInvalidAfter",
                                     UserMetaData::getPasswordInvalidAfter,
                                     UserMetaData.defaultPasswordInvalidAfter);
    }

    @Override
    public @Nullable String getConfirmationCode(final long userOid) {
        return readMetaDataOrDefault(userOid, "getConfirmationCode",
                                     UserMetaData::getConfirmationCode,
                                     UserMetaData.defaultConfirmationCode);
    }

    @Override
    public long getConfirmationCodeLastSetTime(final long userOid) {
        // Long.MIN_VALUE is returned when the user has no metadata.
        return readMetaDataOrDefault(userOid, "getConfirmationCodeLastSetTime",
                                     UserMetaData::getConfirmationCodeLastSetTime,
                                     Long.MIN_VALUE);
    }

    @Override
    public void setPasswordInvalidAfter(final long userOid, final UTC invalidAfter) {
        // Unlike the getters, every update has no default: updateMetaData reads through
        // getMetaDataThrowException and runs in a write access.
        updateMetaData(userOid, "setPasswordInvalidAfter", md -> md.setPasswordInvalidAfter(invalidAfter));
    }

    @Override
    public void setLastLoginTime(final long userOid, final UTC lastLoginTime) {
        updateMetaData(userOid, "setLastLoginTime", md -> md.setLastLoginTime(lastLoginTime));
    }

    @Override
    public void externalAuthenticationActivated(final long userOid) {
        // Switching to external authentication resets the whole login lock of the user.
        updateMetaData(userOid, "externalAuthenticationActivated", md -> md.getLoginLock().resetLoginLock());
    }

    @Override
    public void failedLoginAttemptOccurred(long userOid, String clientName, UTC_MS attemptTime) {
        // Failed attempts are recorded on the login lock with the client name and time, which is
        // what getAttemptsExceptClient later filters on.
        updateMetaData(userOid, "failedLoginAttemptOccurred",
                       md -> md.getLoginLock().registerFailedLogin(clientName, attemptTime));
    }

    @Override
    public void successfulLoginOccurred(long userOid, String clientName, UTC_MS attemptTime) {
        // Successful logins are registered on the metadata object itself rather than on its login
        // lock, which lets it update more than the lock state.
        updateMetaData(userOid, "successfulLoginOccurred",
                       md -> md.registerSuccessfulLogin(clientName, attemptTime));
    }

    @Override
    public void resetConfirmationCode(final long userOid) {
        // The method reference is used as the update Consumer.
        updateMetaData(userOid, "resetConfirmationCode",
                       UserMetaData::clearConfirmationCode);
    }

    @Override
    public void updateConfirmationCode(final long userOid, final String confirmationCode,
                                       final long confirmationCodeLastSetTime) {
        updateMetaData(userOid, "updateConfirmationCode",
                       md -> md.setConfirmationCode(confirmationCode, confirmationCodeLastSetTime));
    }

    @Override
    public void legacy(final long userID, final @NotNull LNElement statusXML,
                       final @Nullable String confirmationCode,
                       final long confirmationCodeLastSetTime) {
        // Replaces the user's metadata outright instead of updating it, so it needs no existing
        // entry. The locking delegate is built by a factory that receives the new metadata object,
        // so the delegate is bound to it and initialised from statusXML.
        setMetaData(userID, "legacy", () ->
                new UserMetaData(
                        userID,
                        metaData -> new UserLockingDelegate(metaData, statusXML),
                        confirmationCode,
                        confirmationCodeLastSetTime));
    }

    @Override
    public void loginLockLegacy(final long userID, final LNElement loginLockXML) {
        // The operation is logged under the name initLoginLock. Since it is an update, the user's
        // metadata must already exist, for example from legacy or newUserCreated.
        updateMetaData(userID, "initLoginLock", md -> md.getLoginLock().fromXml(loginLockXML));
    }

    @Override
    public void addLegacyPermissionsToInitialState(final long permissionHolderOID,
                                                   final @NotNull Set<Permission> permissions) {
        // The client name is taken here because this method calls writeToImdb on the model root
        // directly instead of through the private helper.
        final String clientName = DatabaseUserSessionHolder.current().getCurrentSessionAnonymousUserId();
        // This write goes straight to the store rather than through applyEventUpdate, so the
        // holder is not queued for the consistency check.
        AbstractModelRoot.current().writeToImdb("addLegacyPermissionsToInitialState", clientName, UserUtil.USER_META_DATA_MODULE_ID,
                                                () -> UserMetaDataImdbRoot.current()
                                                                          .getEventSourceStore()
                                                                          .addLegacyPermissionsToInitialState(
                                                                                  permissionHolderOID, permissions));
    }

    @Override
    public void addLegacyPermissionsToGroupJoinEvent(final long permissionHolderOID,
                                                     final @NotNull Set<Permission> permissions,
                                                     final @NotNull Predicate<Long> groupOIDFilter) {
        // Same direct write as above. groupOIDFilter is passed on to the store, which uses it to
        // pick the group join events that receive the permissions.
        final String clientName = DatabaseUserSessionHolder.current().getCurrentSessionAnonymousUserId();
        AbstractModelRoot.current().writeToImdb("addLegacyPermissionsToGroupJoinEvent", clientName,
                                                UserUtil.USER_META_DATA_MODULE_ID,
                                                () -> UserMetaDataImdbRoot.current()
                                                                          .getEventSourceStore()
                                                                          .addLegacyPermissionsToGroupJoinEvent(
                                                                                  permissionHolderOID, permissions,
                                                                                  groupOIDFilter));
    }


    @Override
    public void newUserCreated(final long userID, final UTC initiallyLockedUntil) {
        // Creates fresh metadata for the new user, replacing any existing entry through
        // setMetaData, with the initial lock end taken from the caller.
        setMetaData(userID, "newUserCreated",
                    () -> new UserMetaData(userID, initiallyLockedUntil));
    }

    /*
     * blocking
     */


    @Override
    public Map<String, Object> getLockingPanelData(final long userID) {
        // A user without metadata yields an empty map.
        return readMetaDataOrDefault(userID, "getLockingPanelData",
                                     md -> md.getLockingDelegate().getLockingPanelData(),
                                     Collections.emptyMap());
    }

    @Override
    public boolean isLocked(final long userID) {
        return readMetaDataOrDefault(userID, "isLocked",
                                     md -> md.getLockingDelegate().isLocked(),
                                     false);
    }

    public boolean updateBlockState(final long userID, final UserType userType) {
        // Despite the helper's name, this runs in a write access with the session user attached,
        // and it fails when no metadata exists instead of returning a default. It returns the
        // boolean the locking delegate computes for the given user type.
        return readMetaDataAsCurrentUser(userID, "updateBlockState",
                                         md -> md.getLockingDelegate().updateBlockState(userType));
    }

    @Override
    public void block(final long userID, final @NotNull UTC lockedFrom, final @NotNull UTC lockedUntil,
                      final @Nullable String lockingCause, final UserType userType) {
        // Blocking and unblocking are delegated to the locking delegate with the user type, which
        // is also passed to updateBlockState.
        updateMetaData(userID, "block",
                       md -> md.getLockingDelegate().block(
                               lockedFrom, lockedUntil, lockingCause, userType));
    }

    @Override
    public void unblock(final long userID, final UserType userType) {
        updateMetaData(userID, "unblock",
                       md -> md.getLockingDelegate().unblock(userType));
    }

    @Override
    public @NotNull UTC getLockedUntil(final long userID) {
        // When metadata is absent, the delegate's class-level default is used, keeping the result
        // non-null as declared.
        return readMetaDataOrDefault(userID, "getLockedUntil",
                                     md -> md.getLockingDelegate().getLockedUntil(),
                                     UserLockingDelegate.defaultLockedUntil);
    }

    @Override
    public boolean isInitiallyLocked(final long userID) {
        return readMetaDataOrDefault(userID, "isInitiallyLocked",
                                     md -> md.getLockingDelegate().isInitiallyLocked(),
                                     false);
    }

    @Override
    public @NotNull UTC getInitiallyLockedUntil(final long userID) {
        return readMetaDataOrDefault(userID, "getInitiallyLockedUntil",
                                     md -> md.getLockingDelegate().getInitiallyLockedUntil(),
                                     UserLockingDelegate.defaultInitiallyLockedUntil);
    }

    @Override
    public void fillPermanentLockReport(final long userID,
                                        final @NotNull SimpleTableReport table,
                                        final @NotNull Name userTypeName,
                                        final @NotNull Symbol userTypeDescription,
                                        final @NotNull String displayName) {
        // The read access is used only for its side effect on the table; both the function and the
        // default are null. A user without metadata leaves the table unchanged.
        readMetaDataOrDefault(userID, "fillPermanentLockReport",
                              md -> {
                                  // This overload passes the type name, description and display
                                  // name, with null for the user view. The overload below does the
                                  // reverse.
                                  md.getLockingDelegate().fillPermanentLockReport(table,
                                                            userTypeName, userTypeDescription, displayName,
                                                            null);
                                  return null;
                              },
                              null);
    }

    @Override
    public void fillPermanentLockReport(final long userID,
                                        final @NotNull SimpleTableReport table,
                                        final @NotNull IdentifiableView user) {
        readMetaDataOrDefault(userID, "fillPermanentLockReport",
                              md -> {
                                  // Only the user view is passed; the three descriptive arguments
                                  // are null.
                                  md.getLockingDelegate().fillPermanentLockReport(table,
                                                            null, null, null,
                                                            user);
                                  return null;
                              },
                              null);
    }


    /*
     * EventSourceStore operations
     */

    @Override
    public void userGroupCreated(final @NotNull IdentifiableView userGroup) {
        // Each event method below builds one EventUpdate from its arguments and hands it to
        // applyEventUpdate, which executes it in a write access and, under assertions, queues the
        // update's affected holder.
        applyEventUpdate("userGroupCreated", new UserGroupCreatedEventUpdate(userGroup));
    }

    @Override
    public void legacyUserGroupCreated(final @NotNull IdentifiableView responsibleUser,
                                       final @NotNull UTC occurredAt,
                                       final @NotNull IdentifiableView userGroup,
                                       final @NotNull PermissionStore initialPermissions) {
        applyEventUpdate("legacyUserGroupCreated",
                         new LegacyUserGroupCreatedEventUpdate(responsibleUser, occurredAt,
                                                               userGroup,
                                                               initialPermissions));
    }

    @Override
    public void userCreated(final @NotNull IdentifiableView responsibleUser,
                            final @NotNull UTC occurredAt,
                            final @NotNull IdentifiableView createdUser,
                            final DatabaseAccessRole databaseAccessRole,
                            final UserAdministrationRole userAdministrationRole,
                            final @NotNull UserPermissionStore initialPermissions) {
        applyEventUpdate("userCreated",
                         new UserCreatedEventUpdate(responsibleUser, occurredAt, createdUser, databaseAccessRole,
                                                    userAdministrationRole, initialPermissions));
    }

    @Override
    public void groupChanged(final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
                             final long permissionHolderOid,
                             final @NotNull IdentifiableView group, final @NotNull PermissionHolderPath path,
                             final @NotNull Collection<UTC_Interval> intervals,
                             final @NotNull PermissionStore initialPermissions) {
        applyEventUpdate("groupChanged",
                         new GroupChangedEventUpdate(responsibleUser, occurredAt, permissionHolderOid, group, path, intervals,
                                                     initialPermissions));
    }

    @Override
    public void groupKilled(final long permissionHolderOid, final long groupId) {
        // Only the holder and group OIDs are recorded; no responsible user or time is passed.
        applyEventUpdate("groupKilled",
                         new GroupKilledEventUpdate(permissionHolderOid, groupId));
    }

    @Override
    public void legacyAddGroup(final long permissionHolderOid, final @NotNull IdentifiableView groupToAdd,
                               final @NotNull PermissionHolderPath path,
                               final @NotNull PermissionStore initialPermissions) {
        applyEventUpdate("legacyAddGroup",
                         new LegacyAddGroupEventUpdate(permissionHolderOid, groupToAdd, path, initialPermissions));
    }


    @Override
    public void legacyAddPermissions(final long permissionHolderOid, final @NotNull UTC occurredAt,
                                     final @NotNull RSet<Permission> permissions) {
        // The legacy variants take a plain permission set, while the change events below record
        // added and removed sets separately.
        applyEventUpdate("legacyAddPermissions",
                         new LegacyAddPermissionUpdate(permissionHolderOid, occurredAt, permissions));
    }

    @Override
    public void legacyAddGroupPermissions(
            final long permissionHolderOid, final @NotNull UTC occurredAt, final IdentifiableView group,
            final @NotNull RSet<Permission> permissions) {
        applyEventUpdate("legacyAddGroupPermissions",
                         new LegacyAddGroupPermissionUpdate(permissionHolderOid, occurredAt, group, permissions));
    }

    @Override
    public void userPermissionsChanged(
            final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
            final long userOid, final @NotNull Set<Permission> addedPermissions,
            final @NotNull Set<Permission> removedPermissions) {
        applyEventUpdate("userPermissionsChanged",
                         new UserPermissionChangedEventUpdate(
                                 responsibleUser, occurredAt, userOid, addedPermissions, removedPermissions));
    }

    @Override
    public void userGroupPermissionsChanged(
            final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
            final long permissionHolderOid,
            final @NotNull IdentifiableView group,
            final @NotNull Set<Permission> addedPermissions, final @NotNull Set<Permission> removedPermissions) {
        applyEventUpdate(
                "userGroupPermissionsChanged",
                new UserGroupPermissionChangedEventUpdate(
                        responsibleUser, occurredAt, permissionHolderOid, group, addedPermissions, removedPermissions));
    }

    @Override
    public void groupNameChanged(final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
                                 final long permissionHolderOid,
                                 final @NotNull IdentifiableView group,
                                 final @NotNull Name oldName,
                                 final @NotNull Name newName) {
        applyEventUpdate("groupNameChanged",
                         new GroupNameChangedEventUpdate(responsibleUser, occurredAt, permissionHolderOid, group, oldName,
                                                         newName));
    }

    @Override
    public void hasAllPermissionsChanged(final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
                                         final long permissionHolderOid, final boolean hasAllPermissions) {
        applyEventUpdate("hasAllPermissionsChanged",
                         new HasAllPermissionsEventUpdate(responsibleUser, occurredAt, permissionHolderOid, hasAllPermissions));
    }

    @Override
    public void databaseAccessRoleChanged(final @NotNull IdentifiableView responsibleUser, final @NotNull UTC occurredAt,
                                          final long userOid,
                                          final DatabaseAccessRole databaseAccessRole) {
        applyEventUpdate("databaseAccessRoleChanged",
                         new DatabaseAccessRoleChangeUpdate(responsibleUser, occurredAt, userOid, databaseAccessRole));
    }

    @Override
    public void userAdministrationRoleChanged(final @NotNull IdentifiableView responsibleUser,
                                              final @NotNull UTC occurredAt,
                                              final long userOid,
                                              final UserAdministrationRole userAdministrationRole) {
        applyEventUpdate("userAdministrationRoleChanged",
                         new UserAdministrationRoleChangeUpdate(responsibleUser, occurredAt, userOid,
                                                                userAdministrationRole));
    }

    @Override
    public Set<Long> getRelevantUserGroupOIDs(final long userOid) {
        // Each query below runs as a read access against the event source store of the current
        // root.
        return readEventSourceStore("getRelevantUserGroupOIDs", store -> store.getRelevantUserGroupOIDs(userOid));
    }

    @Override
    public SimpleTableReport generatePermissionChangesTableReport(
            final long userOid, final @NotNull UTC_Interval requestedInterval) {
        return readEventSourceStore("generatePermissionChangesTableReport",
                                    store -> store.generatePermissionChangesTableReport(userOid, requestedInterval));
    }

    @Override
    public PermissionData generatePermissionDataAt(final long userOid, final @NotNull UTC requestedPointInTime) {
        // The same store call that PermissionConsistencyChecker runs through its parallel read.
        return readEventSourceStore("generatePermissionDataAt",
                                    store -> store.generatePermissionDataAt(userOid, requestedPointInTime));
    }

    @Override
    public boolean addUserToConsistencyCheck(final long permissionHolderOid) {
        // Registers the holder with the checker instance of the current DatabaseAccess, creating
        // and registering that instance on first use.
        PermissionConsistencyChecker.getInstance().addPermissionHolder(permissionHolderOid);
        // Always true, so the call can be used as an assert condition in applyEventUpdate without
        // ever failing it.
        return true;
    }

    // utility methods for database access
    // -----------------------------------------------------------------------------------------------------------------

    private <E> E readEventSourceStore(final String operationName, final Function<EventSourceStore, E> getter) {
        // The store is looked up inside the access, not when the lambda is created.
        return readFromImdb(operationName,
                            () -> getter.apply(UserMetaDataImdbRoot.current().getEventSourceStore()));
    }

    private <E> E readMetaDataOrDefault(final long userID, final String operationName,
                                        final Function<UserMetaData, E> getter, final E orDefault) {
        // The lookup and the getter both run inside the read access. When getMetaData yields no
        // value, orDefault is returned and the getter is not called.
        return readFromImdb(operationName,
                            () -> UserMetaDataImdbRoot.current().getMetaData(userID)
                                                      .map(getter)
                                                      .orElse(orDefault));
    }

    private void updateMetaData(final long userID, final String operationName, final Consumer<UserMetaData> update) {
        // The null result is discarded; this adapts a Consumer to the Function-based helper so
        // updates and reads share one write path.
        readMetaDataAsCurrentUser(userID, operationName, md -> {
            update.accept(md);
            return null;
        });
    }

    /**
     * When change event management is active, the current session user's oid is attached while the meta data is
     * accessed in a write access.
     */
    private <E> E readMetaDataAsCurrentUser(final long userID, String operationName,
                                            Function<UserMetaData, E> function) {
        // Change-event management is detected from the type of the transaction's IMDB root.
        final var isChangeEventManagementActive = Transaction.current().getIMDB()
                                                             .getRoot() instanceof ChangeEventManagerHolder;
        // When change-event management is inactive, -1 is attached instead of a session user oid.
        final long currentSessionUserOid = isChangeEventManagementActive ?
                DatabaseUserSessionHolder.current().getCurrentSessionUserOid() : -1;
        return writeToImdbWithResult(operationName, () -> {
            // Attach and detach get the same oid and are paired in a finally block, so the
            // attachment ends with this access even when the function throws.
            UserMetaDataImdbRoot.attachCurrentUser(currentSessionUserOid);
            try {
                // Fails for users without metadata, unlike readMetaDataOrDefault, so every update
                // needs existing metadata.
                return function.apply(UserMetaDataImdbRoot.current().getMetaDataThrowException(userID));
            } finally {
                UserMetaDataImdbRoot.detachCurrentUser(currentSessionUserOid);
            }
        });
    }

    private void setMetaData(final long userID, final String operationName,
                             final Supplier<UserMetaData> supplier) {
        // The supplier is invoked inside the write access, so the metadata object is created
        // within the same access that stores it.
        writeToImdb(operationName,
                    () -> UserMetaDataImdbRoot.current().setMetaData(userID, supplier.get()));
    }

    private void applyEventUpdate(final String operationName, final EventUpdate update) {
        // The update is executed first; the holder is queued only after the write has completed
        // without throwing.
        writeToImdb(operationName,
                    () -> update.execute(UserMetaDataImdbRoot.current().getEventSourceStore()));
        // registers the affected holder for the consistency check only when assertions are enabled
        assert addUserToConsistencyCheck(update.getAffectedPermissionHolderOID()) : "inconsistent event update found";
    }

    private <E> E readFromImdb(final String operationName, final Callable<E> getter) {
        // Every access is tagged with the session's anonymous user id as its client name, and all
        // accesses run in the user metadata module.
        final String clientName = DatabaseUserSessionHolder.current().getCurrentSessionAnonymousUserId();
        return AbstractModelRoot.current().readFromImdb(operationName,
                                                        clientName, UserUtil.USER_META_DATA_MODULE_ID,
                                                        getter);
    }

    private void writeToImdb(final String operationName, final DatabaseAccess.Executable setter) {
        final String clientName = DatabaseUserSessionHolder.current().getCurrentSessionAnonymousUserId();
        // Used for writes that return nothing; readMetaDataAsCurrentUser uses the Callable variant
        // below to get its result back.
        AbstractModelRoot.current().writeToImdb(operationName,
                                                clientName, UserUtil.USER_META_DATA_MODULE_ID,
                                                setter);
    }

    private <E> E writeToImdbWithResult(final String operationName, final Callable<E> toExecute) {
        final String clientName = DatabaseUserSessionHolder.current().getCurrentSessionAnonymousUserId();
        // Same write access as writeToImdb, but through the overload that takes a Callable and
        // returns its result.
        return AbstractModelRoot.current().writeToImdb(operationName,
                                                       clientName, UserUtil.USER_META_DATA_MODULE_ID,
                                                       toExecute);
    }
}
