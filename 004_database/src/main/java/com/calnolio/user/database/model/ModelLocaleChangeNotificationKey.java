/*
 * Notification key compared by its string alone: instances of this class with equal keys are equal
 * and share the key's hash, so they can serve as map or set keys.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public class ModelLocaleChangeNotificationKey extends NotificationKey {

    private final String key;

    public ModelLocaleChangeNotificationKey(final String key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object object) {
        return object instanceof ModelLocaleChangeNotificationKey && ((ModelLocaleChangeNotificationKey)object).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
