// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.PersistentNotificationKey: what a
// persistent
// listener is told about.
package com.calnolio.identifiable.database.model.listener;

public interface PersistentNotificationKey {
}
