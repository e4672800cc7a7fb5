/*
 * Contract for a recorded change that applies itself to an EventSourceStore and names the
 * permission holder it affects.
 */
package com.calnolio.user.metadata.eventsource.eventlayer;

import com.calnolio.user.metadata.eventsource.EventSourceStore;

import org.jetbrains.annotations.NotNull;

public interface EventUpdate
{
    void execute(@NotNull EventSourceStore eventSourceStore);

    long getAffectedPermissionHolderOID();
}
