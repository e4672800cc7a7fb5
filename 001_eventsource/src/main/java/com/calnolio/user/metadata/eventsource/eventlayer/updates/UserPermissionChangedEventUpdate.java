/*
 * Records a change to one user's permissions and replays it on an EventSourceStore. The
 * constructor keeps the responsible user, the time, the holder OID and the added and removed sets.
 * execute forwards them to userPermissionsChanged, and getAffectedPermissionHolderOID returns the
 * holder OID without touching the store.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class UserPermissionChangedEventUpdate implements EventUpdate {

    private final IdentifiableView responsibleUser;

    private final @NotNull UTC occurredAt;

    private final long permissionHolderOID;

    private final Set<Permission> addedPermissions;

    private final Set<Permission> removedPermissions;

    public UserPermissionChangedEventUpdate(IdentifiableView responsibleUser, @NotNull UTC occurredAt, long permissionHolderOID, Set<Permission> addedPermissions, Set<Permission> removedPermissions ) {
        this.responsibleUser = responsibleUser;
        this.occurredAt = occurredAt;
        this.permissionHolderOID = permissionHolderOID;
        this.addedPermissions = addedPermissions;
        this.removedPermissions = removedPermissions;
    }

    @Override
    public void execute(@NotNull EventSourceStore target) {
        // Arguments follow the constructor order; no user group is passed, which is what separates
        // this update from the group variant.
        target.userPermissionsChanged(responsibleUser, occurredAt, permissionHolderOID, addedPermissions, removedPermissions);
    }

    @Override
    public long getAffectedPermissionHolderOID() {
        return permissionHolderOID;
    }
}
