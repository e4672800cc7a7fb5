/*
 * Records permissions granted to a permission holder through a group in the legacy form, with time
 * and group view. execute forwards them to legacyAddGroupPermission.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class LegacyAddGroupPermissionUpdate implements EventUpdate
{

    private final long permissionHolderOID;
    private final UTC time;
    private final IdentifiableView groupView;
    /**
     * The set is kept as passed in, so it is the caller's instance that the store receives.
     */
    private final RSet<Permission> permissions;

    public LegacyAddGroupPermissionUpdate(long permissionHolderOID, UTC time,
            IdentifiableView groupView, RSet<Permission> permissions)
    {
        this.permissionHolderOID = permissionHolderOID;
        this.time = time;
        this.groupView = groupView;
        this.permissions = permissions;
    }

    /**
     * Arguments follow constructor order: holder OID, time, group view, permissions.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.legacyAddGroupPermission(this.permissionHolderOID, this.time,
                this.groupView, this.permissions);
    }

    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
