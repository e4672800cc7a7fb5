/*
 * Records, in the legacy form, permissions added directly to one permission holder at a given
 * time; execute forwards the holder OID, time and permission set to legacyAddPermission.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class LegacyAddPermissionUpdate implements EventUpdate
{

    private final long permissionHolderOID;
    private final UTC time;
    private final RSet<Permission> permissions;

    public LegacyAddPermissionUpdate(long permissionHolderOID, UTC time,
            RSet<Permission> permissions)
    {
        this.permissionHolderOID = permissionHolderOID;
        this.time = time;
        this.permissions = permissions;
    }

    /**
     * The permission set is handed over as the instance given to the constructor.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.legacyAddPermission(this.permissionHolderOID, this.time, this.permissions);
    }

    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
