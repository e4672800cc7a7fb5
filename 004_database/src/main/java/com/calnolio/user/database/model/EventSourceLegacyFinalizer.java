/*
 * The import finalizer that replays every existing user into the metadata service. execute() takes
 * one timestamp and a placeholder responsible user, then handles users one by one. For each user
 * it grants the master login permission if needed, sends userCreated, and then walks the user's
 * group memberships. For each membership it resolves the holder at the head of the reversed path.
 * It reports membership active at the import time through legacyAddGroup, and future membership
 * through groupChanged. A membership whose holder is missing or is not a PermissionHolder aborts
 * the run with IllegalStateException.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.AnnotatedPermissionHolderPath;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.util.IntervalUtil;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import ln.base_data.i18n.UIName;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;

/**
 * Passes all existing users and their current and future group memberships to
 * the {@link UserMetaDataService}. Master users that lack the rich client login
 * permission are granted it first.
 */
public class EventSourceLegacyFinalizer implements XMLImportFinalizer.Finalizer {

    /**
     * Both fields are read when the finalizer is constructed. The service and the current
     * UserModelHolder must therefore be in place before instantiation, not just before execute().
     */
    private final UserMetaDataService metaDataService = UserMetaDataService.get();
    private final UserModel userModel = UserModelHolder.current().getUserModel();

    @Override
    public void execute() {
        // One timestamp shared by every user, so all events carry the same time and every interval
        // check below compares against the same instant.
        final UTC fakeNow = UTC.now();
        // Placeholder responsible user with OID -1 and the global name "Legacy". It is passed as
        // the responsible user of every event this finalizer sends.
        final IdentifiableView legacy = new IdentifiableView(-1L);
        legacy.setNameData(UIName.GLOBAL("Legacy"));
        for (Iterator<User> iterator = userModel.getUserIterator(); iterator.hasNext(); ) {
            final User next = iterator.next();
            migrateUser(fakeNow, legacy, next);
        }
    }

    private void migrateUser(final UTC now, final IdentifiableView responsibleUser, final User user) {
        // Only master users get the top-up. The check uses local permissions only, so a grant that
        // comes solely through a group still leads to adding the permission locally.
        if (user.getUserAdministrationRole() == UserAdministrationRole.MASTER) {
            if (!IteratorUtil.buildSet(user.getLocalPermissions().iterator()).contains(UserPermissions.LoginPermissions.LoginRichClientPermission)) {
                // Added before userCreated, so the permission store created in the next call
                // already contains it.
                user.addPermissionsInternally(Collections.singleton(UserPermissions.LoginPermissions.LoginRichClientPermission));
            }
        }
        metaDataService.userCreated(responsibleUser, now, user.createIdentifiableView(), user.getDatabaseAccessRole(), user.getUserAdministrationRole(), user.createPermissionStore());
        Collection<AnnotatedPermissionHolderPath> groupMembership = IntervalUtil.getGroupMembership(user);
        for (AnnotatedPermissionHolderPath annotatedPermissionHolderPath : groupMembership) {
            Collection<UTC_Interval> multipliedIntervals = annotatedPermissionHolderPath.getMultipliedIntervals();
            // Both service calls receive this reversed path, and its first OID names the holder
            // resolved below.
            PermissionHolderPath permissionHolderPath = annotatedPermissionHolderPath.getPermissionHolderPath().reverse();
            final PermissionHolder permissionHolder;
            try {
                // Uses the first OID of the reversed path. For example, if the reversed OIDs are
                // 30, 20 and 10, the holder looked up is 30.
                final Identifiable identifiable = IdentifiableManager.current().getIdentifiable(permissionHolderPath.getOIDs().first().longValue());
                if (identifiable instanceof PermissionHolder) {
                    permissionHolder = (PermissionHolder) identifiable;
                }
                else {
                    // Both a wrong type and a missing object become IllegalStateException, which
                    // stops execute() before the remaining users are handled.
                    throw new IllegalStateException("Object with object ID " + identifiable.getObjectID() + " is not a PermissionHolder.");
                }
            }
            catch (final IdentifiableNotFoundException exception) {
                throw new IllegalStateException("Object with object ID " + permissionHolderPath.getOIDs().first().longValue() + " should exists.", exception);
            }
            PermissionStore permissionStore = permissionHolder.createPermissionStore();
            IdentifiableView userGroupCopy = permissionHolder.createIdentifiableView();
            for (UTC_Interval utcInterval : multipliedIntervals) {
                // Both bounds are strict. An interval starting exactly at now, or ending exactly
                // at now, does not count as active. legacyAddGroup runs once for each interval
                // that does.
                if (utcInterval.getStart().isBefore(now) && utcInterval.getEnd().isAfter(now)) {
                    metaDataService.legacyAddGroup(user.getObjectID(), userGroupCopy, permissionHolderPath, permissionStore);
                }
            }
            // Called for every membership, whether or not any interval was active. Only the
            // intervals picked by getFutureIntervals are passed.
            metaDataService.groupChanged(responsibleUser, now, user.getObjectID(), userGroupCopy, permissionHolderPath, IntervalUtil.getFutureIntervals(multipliedIntervals), permissionStore);
        }
    }
}
