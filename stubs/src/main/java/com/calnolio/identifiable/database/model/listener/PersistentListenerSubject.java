// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.PersistentListenerSubject: an object that
// persistent listeners can observe.
package com.calnolio.identifiable.database.model.listener;

public interface PersistentListenerSubject extends PersistentNotificationKey {
}
