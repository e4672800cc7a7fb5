/*
 * Immutable property change event. The constructor stores the event type, owner, property name,
 * old value and new value as given, without checks, so any of them may be null. Each getter
 * returns its field unchanged.
 */
package com.calnolio.user.database.eventsource.events;

import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;

/**
 * Event for initialization of identifiables with permission properties
 */
public class CreatedObjectPermissionPropertyChangeEvent implements PropertyChangeEvent {
    private final EventType eventType;
    private final Object owner;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    public CreatedObjectPermissionPropertyChangeEvent(EventType eventType, Object owner, String propertyName, Object oldValue, Object newValue) {
        this.eventType = eventType;
        this.owner = owner;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Object getOwner() {
        return owner;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Object getOldValue() {
        return oldValue;
    }

    @Override
    public Object getNewValue() {
        return newValue;
    }
}
