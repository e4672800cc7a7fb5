// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager: the
// persistent listeners of an IMDB's subjects; it passes on their property changes and deletion.
package com.calnolio.identifiable.database.model.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;

import org.jetbrains.annotations.NotNull;

public final class IdentifiableDependencyManager {
    private static final Map<IMDB, IdentifiableDependencyManager> MANAGERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<PersistentListenerSubject, List<PersistentPropertyChangeListener>> listenersBySubject =
            new IdentityHashMap<>();
    private final Map<PersistentPropertyChangeListener, List<PersistentListenerSubject>> subjectsByListener =
            new IdentityHashMap<>();

    private IdentifiableDependencyManager() {
    }

    /**
     * Gives the access's IMDB its dependency manager, unless it has one, and returns it.
     */
    @NotNull
    public static IdentifiableDependencyManager init(DatabaseAccess<?> access) {
        return MANAGERS.computeIfAbsent(access.getIMDB(), imdb -> new IdentifiableDependencyManager());
    }

    /**
     * The dependency manager of the current access's IMDB.
     *
     * @throws IllegalStateException if the IMDB has none
     */
    @NotNull
    public static IdentifiableDependencyManager current() {
        IdentifiableDependencyManager manager = MANAGERS.get(DatabaseAccess.current().getIMDB());
        if (manager == null) {
            throw new IllegalStateException("the current IMDB has no dependency manager");
        }
        return manager;
    }

    public void firePropertyChange(PersistentListenerSubject subject, PropertyChangeEvent event) {
        for (PersistentPropertyChangeListener listener : new ArrayList<>(listenersOf(subject))) {
            listener.propertyChange(subject, event);
        }
    }

    /**
     * Tells the subject's listeners that it is deleted, and forgets their registrations with it.
     */
    public void subjectKilled(PersistentListenerSubject subject) {
        List<PersistentPropertyChangeListener> listeners = listenersBySubject.remove(subject);
        if (listeners == null) {
            return;
        }
        for (PersistentPropertyChangeListener listener : listeners) {
            subjectsByListener.get(listener).removeIf(known -> known == subject);
        }
        for (PersistentPropertyChangeListener listener : listeners) {
            listener.subjectKilled(subject);
        }
    }

    void listenerModified(PersistentPropertyChangeListener listener) {
        listenerKilled(listener);
        ListenerRegistrationHelper helper = new ListenerRegistrationHelper();
        listener.register(helper);
        List<PersistentListenerSubject> subjects = new ArrayList<>(helper.getSubjects());
        subjectsByListener.put(listener, subjects);
        for (PersistentListenerSubject subject : subjects) {
            listenersBySubject.computeIfAbsent(subject, key -> new ArrayList<>()).add(listener);
        }
    }

    void listenerKilled(PersistentPropertyChangeListener listener) {
        List<PersistentListenerSubject> subjects = subjectsByListener.remove(listener);
        if (subjects == null) {
            return;
        }
        for (PersistentListenerSubject subject : subjects) {
            List<PersistentPropertyChangeListener> listeners = listenersBySubject.get(subject);
            listeners.removeIf(known -> known == listener);
            if (listeners.isEmpty()) {
                listenersBySubject.remove(subject);
            }
        }
    }

    private List<PersistentPropertyChangeListener> listenersOf(PersistentListenerSubject subject) {
        return listenersBySubject.getOrDefault(subject, Collections.emptyList());
    }
}
