/*
 * Keeps a user's lock history as a persistent list of PermanentLock entries, and the last entry is
 * treated as the current lock. Locking, unlocking and the switch of the initial setup lock never
 * change an entry in place. Instead they build a new PermanentLock from the old one's values and
 * set it into the same list position. isLocked checks only whether the last entry's end has
 * passed, and it decides whether lockUser extends the current lock or appends a new one and
 * whether unlock is allowed. The list round-trips through XML as PermanentLock child elements.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.user.database.model.UserModelRoot;
import com.calnolio.user.shared.datamodel.BlockType;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

@Persistent
public final class PermanentLocks extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * Ordered with the oldest entry first; index 0 may hold the INITIAL_SETUP lock that
     * getInitialLock looks for.
     */
    private PersistentList<PermanentLock> permanentLocks;
    private static int permanentLocksIndex = 0;
    private static int fieldCountIndex = 1;

    PermanentLocks() {
        permanentLocks = new PersistentArrayList<PermanentLock>();
    }

    public void lockUser(final BlockType type, final UTC end) {
        final UTC now = UTC.now();

        // A NIL end means an open-ended lock and skips the future check.
        if (!end.isNIL() && now.isAfter(end)) {
            throw new IllegalStateException("end point of lock must be in the future");
        }

        // While a lock is running, its start and reason are kept and only type and end are
        // replaced, so locking again extends or shortens the current lock instead of adding
        // history.
        if (isLocked()) {
            // update current lock
            PermanentLock currLock = permanentLocks.get(permanentLocks.size() - 1);
            permanentLocks.set(permanentLocks.size() - 1, new PermanentLock(type, currLock.getStart(), end, currLock.getReason()));
        } else {
            // create new lock
            permanentLocks.add(new PermanentLock(type, now, end));
        }
    }

    /**
     * Adds a PermanentLock; only allowed while the model root is being created.
     */
    public void setLock(final PermanentLock lock) {
        if (UserModelRoot.isModelInitialized()) {
            throw new IllegalStateException("only allowed while creation of ModelRoot!");
        }

        // The lock is appended as is, without the future-end check that lockUser applies.
        permanentLocks.add(lock);
    }

    /**
     * Ends the last (=current) PermanentLock now.
     */
    public void unlock() {
        if (!isLocked()) {
            throw new IllegalStateException("user is not locked!");
        }

        PermanentLock currLock = permanentLocks.get(permanentLocks.size() - 1);
        // Sets the end to the current instant, so isLocked then sees this entry as ended.
        PermanentLock newLock = new PermanentLock(currLock.getType(), currLock.getStart(), UTC.now(), currLock.getReason());
        permanentLocks.set(permanentLocks.size() - 1, newLock);
    }

    public boolean isLocked() {
        // An empty list or an ended last entry means unlocked; a last entry whose start is still
        // ahead counts as locked, because hasEnded ignores start.
        return !permanentLocks.isEmpty() && !permanentLocks.get(permanentLocks.size() - 1).hasEnded();
    }

    /**
     * Returns the type of the last (=current) PermanentLock, or null if there is none.
     */
    @Nullable BlockType getLastBlockType() {
        if (permanentLocks.isEmpty()) {
            return null;
        }

        // Returned even if that lock has already ended.
        return permanentLocks.get(permanentLocks.size() - 1).getType();
    }

    @Nullable PermanentLock getLastLock() {
        if (permanentLocks.isEmpty()) {
            return null;
        }

        return permanentLocks.get(permanentLocks.size() - 1);
    }

    @Nullable
    PermanentLock getInitialLock() {
        if (!permanentLocks.isEmpty()) {
            PermanentLock firstLock = permanentLocks.get(0);

            // Only the first entry is checked; an INITIAL_SETUP lock further down the list is not
            // found.
            if (firstLock.getType() == BlockType.INITIAL_SETUP) {
                return firstLock;
            }
        }

        return null;
    }

    public LNElement getXMLElement(final String elementName) {
        final LNElement element = new LNElement(elementName);

        for (final PermanentLock permanentLock : this.permanentLocks) {
            element.addChild(permanentLock.toXMLElement("PermanentLock"));
        }

        return element;
    }

    public void initByXML(final LNElement element) {
        // Clears first, so the list ends up holding exactly the XML children, in document order.
        permanentLocks.clear();

        for (final LNElement innerElement : element.getChildren("PermanentLock")) {
            // Passing false keeps stored end values as they are instead of moving them to the
            // first time of their day.
            this.permanentLocks.add(new PermanentLock(innerElement, false));
        }
    }

    public List<PermanentLock> getPermanentLocks() {
        // Read-only view over the live list, so later lock changes show through it.
        return Collections.unmodifiableList(this.permanentLocks);
    }

    /**
     * Replaces the initial lock by one of type BlockType.INITIAL_SETUP_DONE with the same start, end and reason.
     */
    public void replaceInitialLock() {
        PermanentLock initialLock = getInitialLock();
        // With assertions disabled and no initial lock, the getStart call below throws
        // NullPointerException instead.
        assert(initialLock != null);

        permanentLocks.set(0, new PermanentLock(BlockType.INITIAL_SETUP_DONE,
                                                initialLock.getStart(),
                                                initialLock.getEnd(),
                                                initialLock.getReason()));
    }


    // persistence access to the fields by index

    public Object _ln_getFieldValue(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return permanentLocks;
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(final int fieldIndex, final Object newValue) {
        switch (fieldIndex) {
            // Only the PersistentList type is checked at runtime; the element type is not.
            case 0: this.permanentLocks = (PersistentList<PermanentLock>)newValue; return;
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    public String _ln_getFieldName(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return "permanentLocks";
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * The list is not kept in swap data.
     */
    public boolean _ln_isSwappedField(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return false;
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readField(final int fieldIndex, final Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex, txn);
    }

    private void writeField(final Object newValue, final int fieldIndex, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex, newValue, txn);
    }

    private Object readSwapField(final int fieldIndex, final Transaction txn) {
        return txn.readSwapData(this, super._ln_getFieldCount() + fieldIndex);
    }

    private void writeSwapField(final Object newValue, final int fieldIndex, final Transaction txn) {
        txn.writeSwapData(this, super._ln_getFieldCount() + fieldIndex, (Data)newValue);
    }

    /**
     * Persistence constructors; unlike the no-argument one they create no empty list here.
     */
    public PermanentLocks(final LogConstructorElement lce) {
        super(lce);
    }

    public PermanentLocks(final InstanceConstructorElement ice) {
        super(ice);
    }
}
