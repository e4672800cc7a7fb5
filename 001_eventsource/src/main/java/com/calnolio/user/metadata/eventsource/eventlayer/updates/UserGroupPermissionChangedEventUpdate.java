/*
 * Records a permission change on a user group for one permission holder and replays it later. The
 * constructor stores all six values. execute passes them in the same order to the store's
 * userGroupPermissionsChanged method. getAffectedPermissionHolderOID returns the holder OID
 * without running the update.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class UserGroupPermissionChangedEventUpdate implements EventUpdate {

    private final IdentifiableView responsibleUser;

    private final UTC occurredAt;

    private final long permissionHolderOID;

    private final IdentifiableView userGroup;

    private final Set<Permission> addedPermissions;

    private final Set<Permission> removedPermissions;

    public UserGroupPermissionChangedEventUpdate(IdentifiableView responsibleUser, UTC occurredAt, long permissionHolderOID, IdentifiableView userGroup, Set<Permission> addedPermissions, Set<Permission> removedPermissions) {
        this.responsibleUser = responsibleUser;
        this.occurredAt = occurredAt;
        this.permissionHolderOID = permissionHolderOID;
        this.userGroup = userGroup;
        this.addedPermissions = addedPermissions;
        this.removedPermissions = removedPermissions;
    }

    @Override
    public void execute(@NotNull EventSourceStore target) {
        // The argument order must match the store method's parameter list. Unlike the single-user
        // update, userGroup sits between the holder OID and the two permission sets.
        target.userGroupPermissionsChanged(responsibleUser, occurredAt, permissionHolderOID, userGroup, addedPermissions, removedPermissions);
    }


    @Override
    public long getAffectedPermissionHolderOID() {
        return permissionHolderOID;
    }
}
