/*
 * Records the creation of a user: the creating view, time, the new user's view, both roles and the
 * user's permission store. execute hands them to the store's userCreated, and the affected holder
 * is taken from the new user's view rather than a stored OID.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class UserCreatedEventUpdate implements EventUpdate
{

    /**
     * Stored for the store call only; it never decides which holder is affected.
     */
    private final IdentifiableView creatorView;
    private final UTC time;
    private final IdentifiableView userView;
    private final DatabaseAccessRole databaseAccessRole;
    private final UserAdministrationRole userAdministrationRole;
    private final UserPermissionStore permissionStore;

    public UserCreatedEventUpdate(IdentifiableView creatorView, UTC time,
            IdentifiableView userView, DatabaseAccessRole databaseAccessRole,
            UserAdministrationRole userAdministrationRole, UserPermissionStore permissionStore)
    {
        this.creatorView = creatorView;
        this.time = time;
        this.userView = userView;
        this.databaseAccessRole = databaseAccessRole;
        this.userAdministrationRole = userAdministrationRole;
        this.permissionStore = permissionStore;
    }

    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        // The six values go to the store in constructor order, roles and permission store
        // included.
        eventSourceStore.userCreated(this.creatorView, this.time, this.userView,
                this.databaseAccessRole, this.userAdministrationRole, this.permissionStore);
    }

    /**
     * Reads the new user's object ID from its view on each call.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.userView.getObjectID();
    }

}
