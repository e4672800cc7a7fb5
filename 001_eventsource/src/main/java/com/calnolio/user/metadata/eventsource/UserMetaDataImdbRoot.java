/*
 * Root object of the in-memory database for user metadata: it holds one event source store and a
 * persistent map from user OID to that user's metadata, and current() fetches it from the active
 * transaction. A fresh instance starts with an empty store and map and fills them from XML when an
 * element is given; getXMLElement writes the same element layout that loadFromXml reads back. A
 * per-thread OID records which user the current thread works for, set by attachCurrentUser and
 * cleared by detachCurrentUser. The _ln_ methods expose the two persistent fields by index so the
 * persistence layer can read, write and name them.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.changeevent.database.model.ChangeEventRoot;
import com.calnolio.user.metadata.eventsource.usermetadata.UserMetaData;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserMetaDataImdbRoot extends DefaultPersistentObject implements ChangeEventRoot, DefaultObjectGraphMember
{
    //fields
    private static final transient ThreadLocal<Long> currentUserOid = ThreadLocal.withInitial(() -> -2L);

    /**
     * Element names are shared by the write path (getXMLElement) and the read path (loadFromXml);
     * renaming one breaks reading XML that was written earlier.
     */
    private static final transient String eventSourceStoreElementName = "eventSourceStore";

    private static final transient String userMetaDataElementName = "UserMetaData";

    private EventSourceStore eventSourceStore;
    /**
     * Keyed by user OID; getMetaData asserts that each stored value reports the same object ID as
     * its key.
     */
    private PersistentMap<Long, UserMetaData> metaDataMap;

    //constructors
    public UserMetaDataImdbRoot(@Nullable LNElement xmlRoot)
    {
        // Both fields must exist before loadFromXml runs, because it fills them in place; with a
        // null element the root stays empty.
        this.eventSourceStore = new EventSourceStore();
        this.metaDataMap = new PersistentHashMap<>();

        if (xmlRoot != null)
        {
            this.loadFromXml(xmlRoot);
        }
    }

    //methods

    public static void attachCurrentUser(long userOid)
    {
        // Overwrites any OID already attached on this thread; it does not nest.
        currentUserOid.set(userOid);
    }

    public static void detachCurrentUser(long userOid)
    {
        // The check runs only with assertions enabled; remove() makes the next read on this thread
        // fall back to the initial -2.
        assert currentUserOid.get() == userOid : "detached different user OID than currently attached";
        currentUserOid.remove();
    }

    /**
     * Reads the calling thread's value, not anything stored on this instance. For example,
     * attaching 42 gives 42, attaching -1 gives -2, and a thread with nothing attached also gives
     * -2.
     */
    public long getCurrentUserOID()
    {
        long currentUserOID = currentUserOid.get();

        // an attached OID of -1 is reported as -2
        return currentUserOID != -1L ? currentUserOID : -2L;
    }

    @NotNull
    public static UserMetaDataImdbRoot current()
    {
        // Needs an active transaction on this thread; a root of another type fails the cast, and a
        // null root throws NullPointerException.
        return Objects.requireNonNull((UserMetaDataImdbRoot) Transaction.current().getIMDB().getRoot());
    }

    public EventSourceStore getEventSourceStore()
    {
        return this.eventSourceStore;
    }

    /**
     * Writes the store under the name eventSourceStore, then one UserMetaData wrapper per map
     * entry in the map's iteration order. Each wrapper carries the OID in a userOid attribute and
     * holds a nested UserMetaData element with the data, so user 7 yields an outer UserMetaData
     * with userOid 7 around an inner UserMetaData.
     */
    public @NotNull LNElement getXMLElement(@NotNull String tagName)
    {
        LNElement element = new LNElement(tagName);

        element.addChild(this.eventSourceStore.toElement(eventSourceStoreElementName));

        for (Map.Entry<Long, UserMetaData> entry : this.metaDataMap.entrySet())
        {
            long userOid = entry.getKey();
            LNElement userMetaDataElement = new LNElement(userMetaDataElementName);

            userMetaDataElement.setAttribute("userOid", XMLUtil.toString(userOid));
            userMetaDataElement.addChild(entry.getValue().getLnElement(userMetaDataElementName));

            element.addChild(userMetaDataElement);
        }

        return element;
    }

    @NotNull
    public UserMetaData getMetaDataThrowException(long userOid)
    {
        // An absent entry becomes a NoSuchElementException that quotes the OID; use getMetaData
        // when absence is expected.
        return this.getMetaData(userOid).orElseThrow(() -> new NoSuchElementException("no user meta data for '" + userOid + "' found."));
    }

    @NotNull
    public Optional<UserMetaData> getMetaData(long userOid)
    {
        final UserMetaData metaData = this.metaDataMap.get(userOid);

        // The OID stored on the metadata must equal its map key; with assertions enabled, a
        // mismatch fails here.
        assert metaData == null || metaData.getObjectID() == userOid : "inconsistent user meta data OID found";

        return Optional.ofNullable(metaData);
    }

    /**
     * Replaces any entry already stored under the key. The caller must pass the metadata's own
     * object ID, or later getMetaData calls trip their consistency assertion.
     */
    public void setMetaData(long objectID, UserMetaData userMetaData)
    {
        this.metaDataMap.put(objectID, userMetaData);
    }

    /**
     * Reverses getXMLElement. If the eventSourceStore child is missing, the fresh empty store is
     * kept. If two elements share a userOid, the later one replaces the earlier.
     */
    private void loadFromXml(@NotNull LNElement xmlRoot)
    {
        LNElement eventSourceStoreElement = xmlRoot.getChild(eventSourceStoreElementName);

        if (eventSourceStoreElement != null)
        {
            this.eventSourceStore.loadFromElement(eventSourceStoreElement);
        }

        for (LNElement userMetaDataElement : xmlRoot.getChildren(userMetaDataElementName))
        {
            long userOid = XMLUtil.getLong(userMetaDataElement, "userOid");
            // Each wrapper must contain the nested element; otherwise loading stops with a
            // NullPointerException.
            LNElement metaDataElement = Objects.requireNonNull(userMetaDataElement.getChild(userMetaDataElementName), "no user meta data XML found");

            this.metaDataMap.put(userOid, new UserMetaData(userOid, metaDataElement));
        }
    }



    /**
     * Index 0 and 1 number the persistent fields and FIELD_COUNT is 2. Adding a field needs a new
     * index, a larger count and a case in every _ln_ switch below.
     */
    private static final int EVENT_SOURCE_STORE_FIELD_INDEX = 0;

    private static final int META_DATA_FIELD_INDEX = EVENT_SOURCE_STORE_FIELD_INDEX+1;

    private static final int FIELD_COUNT = META_DATA_FIELD_INDEX+1;

    /**
     * Any index other than 0 or 1 throws IllegalStateException; the other _ln_ methods behave the
     * same way.
     */
    public Object _ln_getFieldValue(int index) {
        switch(index + 0) {
            case EVENT_SOURCE_STORE_FIELD_INDEX:
                return this.eventSourceStore;
            case META_DATA_FIELD_INDEX:
                return this.metaDataMap;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index,Object value) {
        switch(index + 0) {
            case EVENT_SOURCE_STORE_FIELD_INDEX:
                this.eventSourceStore = (EventSourceStore)value;
                return;
            case META_DATA_FIELD_INDEX:
                // Unchecked cast: the caller must supply a PersistentMap of Long to UserMetaData,
                // or the error shows up only on later use.
                this.metaDataMap = (PersistentMap<Long, UserMetaData>)value;
                return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return FIELD_COUNT;
    }

    /**
     * The persisted name of the map field is userMetaData, not the Java field name; keep it stable
     * for stored data.
     */
    public String _ln_getFieldName(int index) {
        switch(index + 0) {

            case EVENT_SOURCE_STORE_FIELD_INDEX:
                return "eventSourceStore";

            case META_DATA_FIELD_INDEX:
                return "userMetaData";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Neither field is swapped, so both are read through the field accessors rather than swap
     * data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch(index + 0) {

            case EVENT_SOURCE_STORE_FIELD_INDEX:
                return false;

            case META_DATA_FIELD_INDEX:
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object getTransactionFieldValue(int fieldIndex, Transaction txn) {
        // Reads through the transaction's change manager, so the value is the one this transaction
        // sees.
        return this._ln_getChangeManager(txn).getFieldValue(this,  fieldIndex+0, txn);
    }

    private void setTransactionFieldValue(Object value, int fieldIndex, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this,fieldIndex + 0, value, txn);
    }

    private Object readSwapField(int fieldIndex, Transaction txn) {
        // Swap slots come after the superclass's fields, so the index is offset by the superclass
        // field count.
        return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
        txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * Persistence-layer constructors run only the superclass constructor; they neither create the
     * store and map nor read XML.
     */
    public UserMetaDataImdbRoot(LogConstructorElement element) {
        super(element);
    }

    public UserMetaDataImdbRoot(InstanceConstructorElement element)  {
        super(element);
    }


}
