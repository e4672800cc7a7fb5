// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent: a property
// change made by an edit of its source.
package com.calnolio.identifiable.database.model.listener;

public final class DefaultPropertyChangeEvent implements PropertyChangeEvent {
    private final Object source;
    private final String propertyName;
    private final Object oldValue;
    private final Object newValue;

    private DefaultPropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue) {
        this.source = source;
        this.propertyName = propertyName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public static DefaultPropertyChangeEvent createEditEvent(Object source, String propertyName, Object oldValue,
            Object newValue) {
        return new DefaultPropertyChangeEvent(source, propertyName, oldValue, newValue);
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
