// Stand-in for the maker's com.calnolio.changeevent.database.model.ChangeEventService: the change log; its entries are
// kept in memory, per database, once the outermost access on the IMDB that logs them ends normally.
package com.calnolio.changeevent.database.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.permission.SecurityManager;

import ln.base_data.time.point.UTC;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

public final class ChangeEventService {
    private static final ChangeEventService INSTANCE = new ChangeEventService();
    private static final String PENDING_ENTRIES = "ChangeEventServicePendingEntries";

    private final Map<Database, List<Entry>> entriesByDatabase = new WeakHashMap<>();

    private ChangeEventService() {
    }

    public static ChangeEventService get() {
        return INSTANCE;
    }

    /**
     * Logs in the current access's database that the given change (its event type ID) happened to the owner now, by the
     * acting session's user.
     */
    public synchronized void create(ChangeEventOwner owner, int eventTypeID, ChangeEventParameter[] parameters) {
        SecurityManager securityManager = SecurityManager.current();
        long authorOID = securityManager == null ? -1L : securityManager.getUserObjectID();
        pendingEntries().entries.add(new Entry(owner.getChangeEventCategoryID(), owner.getObjectID(), eventTypeID,
                List.of(parameters), authorOID, UTC.now()));
    }

    /**
     * @return the entries logged in the current access's database for the owner with the given object ID, and those
     *         the current access logged so far, oldest first
     */
    public synchronized List<Entry> getEntries(long ownerOID) {
        return Stream.concat(entriesOfCurrentDatabase().stream(), pendingEntries().entries.stream())
                .filter(entry -> entry.ownerOID == ownerOID).collect(Collectors.toList());
    }

    // the entries of the outermost access on the current IMDB, kept when it ends normally, dropped with it otherwise
    private PendingEntries pendingEntries() {
        PendingEntries pending = (PendingEntries) DatabaseAccess.current().getPostDatabaseAccessRunner(PENDING_ENTRIES);
        if (pending == null) {
            pending = new PendingEntries();
            DatabaseAccess.current().addPostDatabaseAccessRunner(PENDING_ENTRIES, pending);
        }
        return pending;
    }

    private List<Entry> entriesOfCurrentDatabase() {
        Database database = DatabaseAccess.current().getIMDB().getDatabase();
        return entriesByDatabase.computeIfAbsent(database, key -> new ArrayList<>());
    }

    private final class PendingEntries implements PostDatabaseAccessRunner {
        private final List<Entry> entries = new ArrayList<>();

        @Override
        public void run() {
            synchronized (ChangeEventService.this) {
                entriesOfCurrentDatabase().addAll(entries);
            }
        }
    }

    public static final class Entry {
        private final short categoryID;
        private final long ownerOID;
        private final int eventTypeID;
        private final List<ChangeEventParameter> parameters;
        private final long authorOID;
        private final UTC time;

        Entry(short categoryID, long ownerOID, int eventTypeID, List<ChangeEventParameter> parameters, long authorOID,
                UTC time) {
            this.categoryID = categoryID;
            this.ownerOID = ownerOID;
            this.eventTypeID = eventTypeID;
            this.parameters = parameters;
            this.authorOID = authorOID;
            this.time = time;
        }

        public int getEventTypeID() {
            return eventTypeID;
        }

        @Override
        public String toString() {
            return time + " " + categoryID + "/" + ownerOID + ": " + eventTypeID + " " + parameters + " by " + authorOID;
        }
    }
}
