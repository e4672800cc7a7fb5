// Stand-in for the maker's com.calnolio.identifiable.server.model.XMLImportFinalizer: work collected during an XML
// import and run after it, under a key.
package com.calnolio.identifiable.server.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XMLImportFinalizer {
    private static final Map<String, XMLImportFinalizer> CURRENT = new HashMap<>();

    private final List<Finalizer> finalizers = new ArrayList<>();

    /**
     * Starts a new collection under the key; it replaces the one of an earlier import.
     */
    public XMLImportFinalizer(String key) {
        synchronized (CURRENT) {
            CURRENT.put(key, this);
        }
    }

    /**
     * @return the collection under the key, started now if there is none yet
     */
    public static XMLImportFinalizer current(String key) {
        synchronized (CURRENT) {
            XMLImportFinalizer finalizer = CURRENT.get(key);
            return finalizer != null ? finalizer : new XMLImportFinalizer(key);
        }
    }

    public synchronized void addFinalizer(Finalizer finalizer) {
        finalizers.add(finalizer);
    }

    /**
     * Runs the collected work in the order it was added, including work added meanwhile, each once.
     */
    public void executeAllFinalizer() {
        Finalizer next;
        while ((next = poll()) != null) {
            next.execute();
        }
    }

    private synchronized Finalizer poll() {
        return finalizers.isEmpty() ? null : finalizers.remove(0);
    }

    public interface Finalizer {

        void execute();
    }
}
