/*
 * Records that a user group was created; it holds only the group's view, which serves both execute
 * and the affected-holder lookup.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import org.jetbrains.annotations.NotNull;

public class UserGroupCreatedEventUpdate implements EventUpdate
{

    private final IdentifiableView groupView;

    public UserGroupCreatedEventUpdate(IdentifiableView groupView)
    {
        this.groupView = groupView;
    }

    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.userGroupCreated(this.groupView);
    }

    /**
     * The affected holder is the new group, whose ID is read from its view on each call.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return groupView.getObjectID();
    }

}
