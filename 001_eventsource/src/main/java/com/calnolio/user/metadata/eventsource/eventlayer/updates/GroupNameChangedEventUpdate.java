/*
 * Records a group rename for a permission holder, with the acting view, time, group and both old
 * and new names. execute replays it on an event source store.
 */
package com.calnolio.user.metadata.eventsource.eventlayer.updates;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.EventSourceStore;
import com.calnolio.user.metadata.eventsource.eventlayer.EventUpdate;

import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public class GroupNameChangedEventUpdate implements EventUpdate
{

    /**
     * The NotNull markers only document the contract; the constructor stores every argument
     * without checking it.
     */
    @NotNull
    private final IdentifiableView view;
    @NotNull
    private final UTC time;
    private final long permissionHolderOID;
    @NotNull
    private final IdentifiableView groupView;
    @NotNull
    private final Name oldName;
    @NotNull
    private final Name newName;

    public GroupNameChangedEventUpdate(@NotNull IdentifiableView view,
            @NotNull UTC time, long permissionHolderOID,
            @NotNull IdentifiableView groupView, @NotNull Name oldName,
            @NotNull Name newName)
    {
        this.view = view;
        this.time = time;
        this.permissionHolderOID = permissionHolderOID;
        this.groupView = groupView;
        this.oldName = oldName;
        this.newName = newName;
    }

    /**
     * Forwards the six values, in constructor order, to groupNameChanged; the old name is passed
     * along so the store has both names.
     */
    @Override
    public void execute(@NotNull EventSourceStore eventSourceStore)
    {
        eventSourceStore.groupNameChanged(this.view, this.time, this.permissionHolderOID,
                this.groupView, this.oldName, this.newName);
    }

    @Override
    public long getAffectedPermissionHolderOID()
    {
        return this.permissionHolderOID;
    }

}
