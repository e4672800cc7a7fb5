// Stand-in for the maker's com.calnolio.identifiable.database.notification.ModelEvent: an event of a model, sent
// under a
// notification key.
package com.calnolio.identifiable.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public abstract class ModelEvent {
    private final NotificationKey notificationKey;

    protected ModelEvent(NotificationKey notificationKey) {
        this.notificationKey = notificationKey;
    }

    public NotificationKey getNotificationKey() {
        return notificationKey;
    }
}
