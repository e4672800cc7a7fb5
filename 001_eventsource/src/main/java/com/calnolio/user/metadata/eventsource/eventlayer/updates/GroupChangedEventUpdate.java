/*
 * Records a change to a permission holder's membership in a group: the acting view, time, group,
 * the path to the holder, the time intervals and a permission store. execute passes them unchanged
 * to the event source store's groupChanged.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import java.util.Collection;

import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class GroupChangedEventUpdate implements EventUpdate
{

    private final IdentifiableView view;
    @NotNull
    private final UTC time;
    private final long permissionHolderOID;
    private final IdentifiableView groupView;
    private final PermissionHolderPath path;
    /**
     * The collection is stored as given, so changes the caller makes before execute runs are seen
     * by the store.
     */
    private final Collection<UTC_Interval> intervals;
    private final PermissionStore permissionStore;

    public GroupChangedEventUpdate(IdentifiableView view, @NotNull UTC time,
            long permissionHolderOID, IdentifiableView groupView,
            PermissionHolderPath path, Collection<UTC_Interval> intervals,
            PermissionStore permissionStore)
    {
        this.view = view;
        this.time = time;
        this.permissionHolderOID = permissionHolderOID;
        this.groupView = groupView;
        this.path = path;
        this.intervals = intervals;
        this.permissionStore = permissionStore;
    }

    /**
     * Arguments keep the constructor order; the store decides how intervals and path are applied.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.groupChanged(this.view, this.time, this.permissionHolderOID,
                this.groupView, this.path, this.intervals, this.permissionStore);
    }

    /**
     * Reports the holder OID given at construction, not the group's ID.
     */
    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
