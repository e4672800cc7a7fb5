// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.PropertyChangeEvent: a property of a
// subject
// changed from an old to a new value.
package com.calnolio.identifiable.database.model.listener;

public interface PropertyChangeEvent {

    String getPropertyName();

    Object getOldValue();

    Object getNewValue();
}
