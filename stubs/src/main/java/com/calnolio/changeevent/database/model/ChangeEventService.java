// Stand-in for the maker's com.calnolio.changeevent.database.model.ChangeEventService: the change log; its entries are
// kept in memory.
package com.calnolio.changeevent.database.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.permission.SecurityManager;

import ln.base_data.time.point.UTC;

public final class ChangeEventService {
    private static final ChangeEventService INSTANCE = new ChangeEventService();

    private final List<Entry> entries = new ArrayList<>();

    private ChangeEventService() {
    }

    public static ChangeEventService get() {
        return INSTANCE;
    }

    /**
     * Logs that the given change (its event type ID) happened to the owner now, by the acting session's user.
     */
    public synchronized void create(ChangeEventOwner owner, int eventTypeID, ChangeEventParameter[] parameters) {
        SecurityManager securityManager = SecurityManager.current();
        long authorOID = securityManager == null ? -1L : securityManager.getUserObjectID();
        entries.add(new Entry(owner.getChangeEventCategoryID(), owner.getObjectID(), eventTypeID, List.of(parameters),
                authorOID, UTC.now()));
    }

    /**
     * @return the entries logged for the owner with the given object ID, oldest first
     */
    public synchronized List<Entry> getEntries(long ownerOID) {
        return entries.stream().filter(entry -> entry.ownerOID == ownerOID).collect(Collectors.toList());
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
