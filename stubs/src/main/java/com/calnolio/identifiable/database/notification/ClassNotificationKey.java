// Stand-in for the maker's com.calnolio.identifiable.database.notification.ClassNotificationKey: the notification key
// of
// all objects of one class, equal by class name.
package com.calnolio.identifiable.database.notification;

import com.calnolio.identifiable.shared.notification.NotificationKey;

public final class ClassNotificationKey extends NotificationKey {
    private final String className;

    public ClassNotificationKey(String className) {
        this.className = className;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassNotificationKey && className.equals(((ClassNotificationKey) other).className);
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public String toString() {
        return className;
    }
}
