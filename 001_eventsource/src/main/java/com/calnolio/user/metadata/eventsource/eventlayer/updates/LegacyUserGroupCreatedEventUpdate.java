/*
 * Records, in the legacy form, the creation of a user group with its acting view, time and initial
 * permission store. execute forwards them to legacyGroupCreated.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class LegacyUserGroupCreatedEventUpdate implements EventUpdate
{

    private final IdentifiableView view;
    private final UTC time;
    private final IdentifiableView groupView;
    private final PermissionStore permissionStore;

    public LegacyUserGroupCreatedEventUpdate(IdentifiableView view, UTC time,
            IdentifiableView groupView, PermissionStore permissionStore)
    {
        this.view = view;
        this.time = time;
        this.groupView = groupView;
        this.permissionStore = permissionStore;
    }

    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.legacyGroupCreated(this.view, this.time, this.groupView,
                this.permissionStore);
    }

    /**
     * Here the affected holder is the new group itself: its ID is read from groupView on each
     * call, not from the acting view.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return groupView.getObjectID();
    }
}
