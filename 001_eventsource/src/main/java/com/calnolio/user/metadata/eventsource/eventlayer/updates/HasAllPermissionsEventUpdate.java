/*
 * Records a change to whether a permission holder has all permissions, with the acting view and
 * time. execute forwards it to the store's hasAllPermissionsChanged.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class HasAllPermissionsEventUpdate implements EventUpdate
{

    private final IdentifiableView view;
    private final UTC time;
    private final long permissionHolderOID;
    /**
     * Holds the new state of the flag; false is passed on like true.
     */
    private final boolean hasAllPermissions;

    public HasAllPermissionsEventUpdate(@NotNull IdentifiableView view, @NotNull UTC time,
            long permissionHolderOID, boolean hasAllPermissions)
    {
        this.view = view;
        this.time = time;
        this.permissionHolderOID = permissionHolderOID;
        this.hasAllPermissions = hasAllPermissions;
    }

    /**
     * The store gets view, time, holder OID and flag in that order.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.hasAllPermissionsChanged(this.view, this.time,
                this.permissionHolderOID, this.hasAllPermissions);
    }

    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
