package com.calnolio.user.database.eventsource.events;

/**
 * The kinds of {@link CreatedObjectPermissionPropertyChangeEvent}.
 */
public enum EventType {
    /** the permission properties of a newly created identifiable are initialized */
    CREATED
}
