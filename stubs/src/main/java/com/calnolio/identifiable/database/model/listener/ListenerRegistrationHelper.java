// Stand-in for the maker's com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper: collects the
// subjects a listener registers with.
package com.calnolio.identifiable.database.model.listener;

import java.util.ArrayList;
import java.util.List;

public final class ListenerRegistrationHelper {
    private final List<PersistentListenerSubject> subjects = new ArrayList<>();

    ListenerRegistrationHelper() {
    }

    public void register(PersistentListenerSubject subject) {
        if (subjects.stream().noneMatch(known -> known == subject)) {
            subjects.add(subject);
        }
    }

    public void registerAll(Iterable<? extends PersistentListenerSubject> subjects) {
        for (PersistentListenerSubject subject : subjects) {
            register(subject);
        }
    }

    List<PersistentListenerSubject> getSubjects() {
        return subjects;
    }
}
