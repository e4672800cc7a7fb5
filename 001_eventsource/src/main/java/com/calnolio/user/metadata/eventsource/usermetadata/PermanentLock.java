/*
 * Holds one lock period of a user as a persistent record: a block type, a start and end instant,
 * and an optional free-text reason. Instances are built either from values or from an XML element.
 * The element may carry encoded UTC attributes or older long timestamps, and toXMLElement writes
 * back the UTC form only. Time checks compare the current instant against start and end, and a NIL
 * end means the lock never runs out. A flag recording whether a model edit event was fired is read
 * and written through the transaction's change manager, while type, start, end and reason are
 * assigned directly.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import com.calnolio.user.shared.datamodel.BlockType;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
* readable representation of lock
* */
@Persistent
public final class PermanentLock extends DefaultPersistentObject implements DefaultObjectGraphMember {
    private BlockType type;
    private UTC start;
    private UTC end; // can be UTC NIL for permanent locks
    @Nullable
    private String reason;

    /**
     * Not part of equals or hashCode, and only touched through readField and writeField.
     */
    private boolean wasModelEditEventFired;

    /**
     * Slot numbers matching the switch cases in the _ln_ accessors below; fieldCountIndex equals
     * the count returned by _ln_getFieldCount.
     */
    private static int endIndex = 0;
    private static int startIndex = 1;
    private static int reasonIndex = 2;
    private static int typeIndex = 3;
    private static int wasModelEditEventFiredIndex = 4;
    private static int fieldCountIndex = 5;

    /**
     * Lock without a reason; getPanelDetail then falls back to the block type's own reason text.
     */
    PermanentLock(@NotNull final BlockType type, @NotNull final UTC start, @NotNull final UTC end) {
        this(type, start, end, null);
    }

    PermanentLock(@NotNull final BlockType type, @NotNull final UTC start, @NotNull final UTC end, @Nullable final String reason) {
        super();
        final Transaction txn = Transaction.current();
        // The flag is set to false through the current transaction's change manager before the
        // plain fields are assigned.
        writeField(false, wasModelEditEventFiredIndex, txn);
        this.type = type;
        this.start = start;
        this.end = end;
        this.reason = reason;
    }

    @Nullable
    String getReason() {
        return reason;
    }

    /**
     * Transform the old UTC end date into a datetime at the first time of that day.
     *
     * @param element Lock XML element
     * @param convertOldData Indicates if Data needs to be converted to a datetime.
     */
    PermanentLock(@NotNull final LNElement element, final boolean convertOldData) {
        super();
        final Transaction txn = Transaction.current();
        writeField(false, wasModelEditEventFiredIndex, txn);
        this.type = BlockType.valueOf(XMLUtil.getString(element, "type"));
        final UTC startUTC;
        final UTC endUTC;
        // Presence of startUTC selects the encoded format written by toXMLElement; without it the
        // element is read in the older layout, with start and end as long values.
        if (XMLUtil.containsAttribute(element, "startUTC")) {
            startUTC = UTC.TYPE.convert(Encodings.decodeFromXML(XMLUtil.getString(element, "startUTC", "")));
            endUTC = UTC.TYPE.convert(Encodings.decodeFromXML(XMLUtil.getString(element, "endUTC", "")));

        } else {
            startUTC = TimeUtil.legacyLongToUTC(XMLUtil.getLong(element, "start"));
            endUTC = TimeUtil.legacyLongToUTC(XMLUtil.getLong(element, "end"));
        }
        // A NIL end stays NIL even when converting, so permanent locks keep no end.
        if (convertOldData && !endUTC.isNIL()) {
            // Drops the time of day: an end at 15:30 local time becomes the first time of that
            // same local day, and the result is converted back to UTC.
            final DateTime endDateTime = DateTime.valueOf(endUTC.toLocalDateTime().getDate(), TimeOfDay.FIRST);
            UTC calculatedEndUTC = endDateTime.toUTC();

            // handle exceptional behavior if the calculated end is before the block start
            if (calculatedEndUTC.isBefore(startUTC)) {
                // Example: a lock starting at 10:00 and ending at 15:30 the same day would get an
                // end at the day's first time, before 10:00, so the end is set equal to the start
                // and the lock has zero length.
                calculatedEndUTC = startUTC;
            }

            this.start = startUTC;
            this.end = calculatedEndUTC;
        } else {
            this.start = startUTC;
            this.end = endUTC;
        }
        this.reason = XMLUtil.getStringOrNull(element, "reason");
    }

    @Override
    public boolean equals(final Object o) {
        if (this==o) return true;
        if (!(o instanceof PermanentLock)) return false;

        final PermanentLock that = (PermanentLock) o;

        // Compares end, start, reason (null-aware) and type; two locks that differ only in the
        // model-edit flag are equal.
        if (!end.equals(that.end)) return false;
        if (!start.equals(that.start)) return false;
        if (reason != null ? !reason.equals(that.reason) : that.reason != null) return false;

        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, multiplying by 31 at each step; a null reason
        // contributes 0.
        int result;
        result = end.hashCode();
        result = 31 * result + start.hashCode();
        result = 31 * result + (reason != null ? reason.hashCode() : 0);
        result = 31 * result + type.hashCode();
        return result;
    }

    public BlockType getType() {
        return type;
    }

    public UTC getStart() {
        return start;
    }

    public UTC getEnd() {
        return end;
    }

    public void fillPanelData(Map<String, Object> panelData) {
        panelData.put("block_state", type.name());
        panelData.put("block_detail", this.getPanelDetail());
        // The raw UTC end is stored, so a NIL end goes into the panel data as is.
        panelData.put("block_end", end);
    }

    public boolean isActive() {
        // Active when now is at or after start and, unless end is NIL, strictly before end; with
        // start 10:00 and end 12:00 it is active at 10:00 and 11:59 but not at 12:00.
        UTC currentDateTimeAsUTC = UTC.now();
        return !(currentDateTimeAsUTC.compareTo(start) < 0
                || !this.end.isNIL() && currentDateTimeAsUTC.compareTo(end) >= 0);
    }

    boolean hasEnded() {
        // Unlike isActive this ignores start, so a lock whose start lies in the future and whose
        // end has not passed counts as not ended.
        final UTC now = UTC.now();
        return !end.isNIL() && now.compareTo(end) >= 0;
    }

    boolean getWasModelEditEventFired() {
        Transaction txn = Transaction.current();
        // Casts the value held by the change manager for the current transaction to Boolean.
        return ((Boolean) readField(wasModelEditEventFiredIndex, txn)).booleanValue();
    }

    void markModelEditEventFired() {
        Transaction txn = Transaction.current();
        writeField(true, wasModelEditEventFiredIndex, txn);
    }

    LNElement toXMLElement(final String elementName) {
        final LNElement element = new LNElement(elementName);
        element.setAttribute("type", XMLUtil.toString(type.name()));
        // Always written in the encoded UTC form, so reading the element back takes the startUTC
        // branch of the XML constructor.
        element.setAttribute("startUTC", Encodings.encodeToXML(start));
        element.setAttribute("endUTC", Encodings.encodeToXML(end));
        // The reason attribute is left out when there is no reason.
        if (reason != null) {
            element.setAttribute("reason", reason);
        }
        return element;
    }

    TextData getPanelDetail() {
        // A custom reason text wins; otherwise the text comes from the block type.
        if (reason == null) {
            return type.getReason();
        }
        return Text.valueOf(reason);
    }

    // persistence access to the fields by index

    public Object _ln_getFieldValue(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return end;
            case 1: return start;
            case 2: return reason;
            case 3: return type;
            case 4: return wasModelEditEventFired;
        }

        // Any index outside 0 to 4 ends here.
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(final int fieldIndex, final Object newValue) {
        switch (fieldIndex) {
            case 0: this.end = (UTC)newValue; return;
            case 1: this.start = (UTC)newValue; return;
            case 2: this.reason = (String)newValue; return;
            case 3: this.type = (BlockType)newValue; return;
            // Auto-unboxing the Boolean means a null value here throws NullPointerException.
            case 4: this.wasModelEditEventFired = (Boolean)newValue; return;
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    public String _ln_getFieldName(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return "end";
            case 1: return "start";
            case 2: return "reason";
            case 3: return "type";
            case 4: return "wasModelEditEventFired";
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * No field of this class is kept in swap data; every valid index answers false.
     */
    public boolean _ln_isSwappedField(final int fieldIndex) {
        switch (fieldIndex) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
        }

        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    private Object readField(final int fieldIndex, final Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex, txn);
    }

    private void writeField(final Object newValue, final int fieldIndex, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldIndex, newValue, txn);
    }

    /**
     * Swap slots are numbered after the superclass's fields by adding its field count to the local
     * index.
     */
    private Object readSwapField(final int fieldIndex, final Transaction txn) {
        return txn.readSwapData(this, super._ln_getFieldCount() + fieldIndex);
    }

    private void writeSwapField(final Object newValue, final int fieldIndex, final Transaction txn) {
        txn.writeSwapData(this, super._ln_getFieldCount() + fieldIndex, (Data)newValue);
    }

    /**
     * Constructors used by the persistence layer; they pass the element to the superclass and set
     * no fields here.
     */
    public PermanentLock(final LogConstructorElement lce) {
        super(lce);
    }

    public PermanentLock(final InstanceConstructorElement ice) {
        super(ice);
    }
}
