/*
 * Records that a group was removed for one permission holder; it carries only the two OIDs, with
 * no view or time.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import org.jetbrains.annotations.NotNull;

public class GroupKilledEventUpdate implements EventUpdate
{

    private final long permissionHolderOID;
    private final long groupOID;

    public GroupKilledEventUpdate(long permissionHolderOID, long groupOID)
    {
        this.permissionHolderOID = permissionHolderOID;
        this.groupOID = groupOID;
    }

    /**
     * Passes holder OID first and group OID second to groupKilled; swapping them targets the wrong
     * object.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.groupKilled(this.permissionHolderOID, this.groupOID);
    }

    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
