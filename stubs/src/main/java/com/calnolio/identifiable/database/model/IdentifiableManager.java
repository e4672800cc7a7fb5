// Stand-in for the maker's com.calnolio.identifiable.database.model.IdentifiableManager: finds the live identifiables
// of an IMDB by their object ID, knows the deleted ones and the folder of each element.
package com.calnolio.identifiable.database.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.calnolio.identifiable.database.model.folder.AbstractIdentifiableFolder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;

import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;

import org.jetbrains.annotations.NotNull;

public final class IdentifiableManager {
    private static final Map<IMDB, IdentifiableManager> MANAGERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<Long, Identifiable> identifiables = new HashMap<>();
    private final Set<Long> deletedObjectIDs = new HashSet<>();
    private final Map<FolderElement, AbstractIdentifiableFolder> folders = new HashMap<>();

    private IdentifiableManager() {
    }

    /**
     * The manager of the current access's IMDB.
     */
    @NotNull
    public static IdentifiableManager current() {
        return MANAGERS.computeIfAbsent(DatabaseAccess.current().getIMDB(), imdb -> new IdentifiableManager());
    }

    /**
     * @throws IdentifiableNotFoundException if no live identifiable has the object ID
     */
    @NotNull
    public Identifiable getIdentifiable(long objectID) {
        Identifiable identifiable = identifiables.get(objectID);
        if (identifiable == null) {
            throw new IdentifiableNotFoundException(objectID);
        }
        return identifiable;
    }

    /**
     * @throws IllegalStateException if no live identifiable has the object ID
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public <T extends Identifiable> T getIdentifiableThrowRuntimeException(long objectID) {
        try {
            return (T) getIdentifiable(objectID);
        } catch (IdentifiableNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public boolean isDeleted(long objectID) {
        return deletedObjectIDs.contains(objectID);
    }

    /**
     * The folders of the elements that are no folders (a folder keeps its parent in a field).
     */
    @NotNull
    public Map<FolderElement, AbstractIdentifiableFolder> getFolders() {
        return folders;
    }

    void add(Identifiable identifiable) {
        Identifiable known = identifiables.putIfAbsent(identifiable.getObjectID(), identifiable);
        if (known != null && known != identifiable) {
            throw new IllegalStateException("object ID " + identifiable.getObjectID() + " is already used by " + known);
        }
    }

    void remove(Identifiable identifiable) {
        if (identifiables.remove(identifiable.getObjectID(), identifiable)) {
            deletedObjectIDs.add(identifiable.getObjectID());
        }
    }
}
