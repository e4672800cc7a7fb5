// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener: a
// persistent object told of the property changes and deletion of the subjects it registers.
package com.calnolio.identifiable.database.model.listener;

public interface PersistentPropertyChangeListener {

    void propertyChange(PersistentNotificationKey observed, PropertyChangeEvent event);

    /**
     * Names the subjects this listener observes.
     */
    void register(ListenerRegistrationHelper helper);

    void subjectKilled(PersistentListenerSubject subject);

    void kill();

    /**
     * Registers this listener again with the subjects that {@link #register} names now.
     */
    default void fireListenerModified() {
        IdentifiableDependencyManager.current().listenerModified(this);
    }

    /**
     * Removes this listener from all its subjects.
     */
    default void fireListenerKilled() {
        IdentifiableDependencyManager.current().listenerKilled(this);
    }
}
