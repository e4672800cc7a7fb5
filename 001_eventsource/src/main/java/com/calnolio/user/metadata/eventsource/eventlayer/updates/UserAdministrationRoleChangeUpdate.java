/*
 * Records a change to a permission holder's user administration role, with the acting view and
 * time. execute replays it through the store's userAdministrationRoleChanged.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class UserAdministrationRoleChangeUpdate implements EventUpdate
{

    private final IdentifiableView view;
    private final UTC time;
    private final long permissionHolderOID;
    private final UserAdministrationRole role;

    public UserAdministrationRoleChangeUpdate(IdentifiableView view, UTC time, long permissionHolderOID,
            UserAdministrationRole role)
    {
        this.view = view;
        this.time = time;
        this.permissionHolderOID = permissionHolderOID;
        this.role = role;
    }

    /**
     * Forwards view, time, holder OID and role unchanged; the constructor does no null check on
     * the role.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.userAdministrationRoleChanged(this.view, this.time,
                this.permissionHolderOID, this.role);
    }

    /**
     * Returns the holder whose role changes, not the acting view's ID.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
