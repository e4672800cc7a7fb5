// Stand-in for the maker's com.calnolio.identifiable.shared.notification.NotificationKey: the key clients are notified
// under when a model element changes.
package com.calnolio.identifiable.shared.notification;

import java.io.Serializable;

public abstract class NotificationKey implements Serializable {
}
