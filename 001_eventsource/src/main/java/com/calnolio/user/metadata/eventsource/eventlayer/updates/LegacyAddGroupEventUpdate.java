/*
 * Records the adding of a group to a permission holder in the legacy form, with group view, path
 * and permission store but no acting view or time. execute forwards these to legacyAddGroup.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import org.jetbrains.annotations.NotNull;

public class LegacyAddGroupEventUpdate implements EventUpdate
{

    private final long permissionHolderOID;
    private final IdentifiableView groupView;
    private final PermissionHolderPath path;
    private final PermissionStore permissionStore;

    public LegacyAddGroupEventUpdate(long permissionHolderOID, IdentifiableView groupView,
            PermissionHolderPath path, PermissionStore permissionStore)
    {
        this.permissionHolderOID = permissionHolderOID;
        this.groupView = groupView;
        this.path = path;
        this.permissionStore = permissionStore;
    }

    /**
     * Only the holder OID, group view, path and permission store reach the store, since no time is
     * recorded.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.legacyAddGroup(this.permissionHolderOID, this.groupView, this.path,
                this.permissionStore);
    }

    /**
     * The affected holder is the one given at construction, not the group.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
