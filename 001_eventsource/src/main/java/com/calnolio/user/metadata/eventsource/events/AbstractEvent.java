/*
 * Base for persistent events. It holds the responsible user's OID and global name, a creation time
 * and an in-effect time in four indexed slots. Constructors and public accessors read and write
 * those slots through the change manager of Transaction.current(), so each call needs an active
 * transaction; the _ln_ methods give the store raw access to the backing Java fields by the same
 * index. toXML and the LNElement constructor share attribute names so an event survives a round
 * trip through XML, and subclasses add their own slots starting at index 4.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.Event;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEvent extends DefaultPersistentObject implements Event, DefaultObjectGraphMember {

	private long responsibleUserOID;

	private Name responsibleUserName;

	private UTC createdAt;
	
	private UTC inEffect;

    /**
     * Only the OID and the global name of the responsible user are kept, not the whole view;
     * getResponsibleUser rebuilds a view from these two.
     */
    AbstractEvent(@NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt, UTC inEffect) {
    	Transaction txn = Transaction.current();
    	setBaseField(Long.valueOf(responsibleUser.getObjectID()), responsibleUserOIDIndex, txn);
    	setBaseField(responsibleUser.getNameData().getGlobalName(), responsibleUserNameIndex, txn);
    	setBaseField(createdAt, createdAtIndex, txn);
    	setBaseField(inEffect, inEffectIndex, txn);
    }

    /**
     * Reads the attributes written by toXML; the creation time comes from the attribute named
     * occurredAt, so that name must stay the same on both sides.
     */
    AbstractEvent(@NotNull LNElement xml) {
    	Transaction txn = Transaction.current();
    	setBaseField(Long.valueOf(XMLUtil.getLong(xml.getAttribute("responsibleUserOID"))), responsibleUserOIDIndex, txn);
    	setBaseField((Name) Encodings.decodeFromXML(xml.getAttribute("responsibleUserName")), responsibleUserNameIndex, txn);
    	setBaseField((UTC) Encodings.decodeFromXML(xml.getAttribute("occurredAt")), createdAtIndex, txn);
    	setBaseField((UTC) Encodings.decodeFromXML(xml.getAttribute("inEffect")), inEffectIndex, txn);
    }

    @Override
    public final @NotNull IdentifiableView getResponsibleUser() {
    	Transaction txn = Transaction.current();
    	// A new view is built on each call, so setting name data on the returned view does not
    	// change the stored slots; setResponsibleUser does that.
    	IdentifiableView responsibleUser = new IdentifiableView(((Long)getBaseField(responsibleUserOIDIndex, txn)).longValue());
    	responsibleUser.setNameData((Name)getBaseField(responsibleUserNameIndex, txn));
        return responsibleUser;
    }
    
    @Override
    public final @NotNull UTC getCreatedAt() {
    	Transaction txn = Transaction.current();
    	return (UTC)getBaseField(createdAtIndex, txn);
    }

    @Override
    public final @NotNull UTC getInEffect() {
    	Transaction txn = Transaction.current();
    	return (UTC)getBaseField(inEffectIndex, txn);
    }

	/**
	 * Changes only the stored name and leaves the OID as it is.
	 */
	void setResponsibleUserName(@NotNull Name responsibleUserName) {
    	Transaction txn = Transaction.current();
    	setBaseField(responsibleUserName, responsibleUserNameIndex, txn);
	}

	public void setCreatedAt(@NotNull UTC createdAt) {
    	Transaction txn = Transaction.current();
    	setBaseField(createdAt, createdAtIndex, txn);
    }

    public void setInEffect(UTC inEffect) {
    	Transaction txn = Transaction.current();
    	setBaseField(inEffect, inEffectIndex, txn);
    }

	/**
	 * Writes the OID and the global name together, so both slots describe the same user after this
	 * call.
	 */
	public void setResponsibleUser(IdentifiableView responsibleUser) {
    	Transaction txn = Transaction.current();
    	setBaseField(Long.valueOf(responsibleUser.getObjectID()), responsibleUserOIDIndex, txn);
    	setBaseField(responsibleUser.getNameData().getGlobalName(), responsibleUserNameIndex, txn);
	}

	@Override
	@NotNull
    public LNElement toXML(String tagName) {
    	Transaction txn = Transaction.current();
    	LNElement xml = new LNElement(tagName);
        // getEventId comes from the subclass; the XML constructor does not read this attribute
        // back.
        xml.setAttribute("eventId", XMLUtil.toString(getEventId()));
        xml.setAttribute("responsibleUserOID", XMLUtil.toString(((Long)getBaseField(responsibleUserOIDIndex, txn)).longValue()));
        xml.setAttribute("responsibleUserName", Encodings.encodeToXML((Name)getBaseField(responsibleUserNameIndex, txn)));
        xml.setAttribute("occurredAt", Encodings.encodeToXML((UTC)getBaseField(createdAtIndex, txn)));
        xml.setAttribute("inEffect", Encodings.encodeToXML((UTC)getBaseField(inEffectIndex, txn)));
        return xml;
    }

    /**
     * Slot numbers for the base fields; they must equal the case labels in the _ln_ switches, and
     * subclasses place their own slots after these four.
     */
    private static int responsibleUserOIDIndex = 0;

    private static int responsibleUserNameIndex = 1;

    private static int createdAtIndex = 2;

    private static int inEffectIndex = 3;

    private static int fieldCountIndex = 4;

    public AbstractEvent(LogConstructorElement element) {
        super(element);
    }

    public AbstractEvent(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Raw field access by slot for the store, without a transaction; slot 0 is boxed to a Long,
     * and any index outside 0 to 3 throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        try {
            switch (index) {
                case 0:
                    return Long.valueOf(responsibleUserOID);
                case 1:
                    return responsibleUserName;
                case 2:
                    return createdAt;
                case 3:
                    return inEffect;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Counterpart of _ln_getFieldValue; slot 0 expects a Long and unboxes it, so a null value
     * there throws NullPointerException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0:
                    responsibleUserOID = ((Long) value).longValue();
                    break;
                case 1:
                    responsibleUserName = ((Name) value);
                    break;
                case 2:
                    createdAt = ((UTC) value);
                    break;
                case 3:
                    inEffect = ((UTC) value);
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Subclasses test index < 4 against this count and add their own slots to it, for example
        // 4 + 2 = 6 for permission changes.
        return 4;
    }

    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "responsibleUserOID";
                case 1:
                    return "responsibleUserName";
                case 2:
                    return "createdAt";
                case 3:
                    return "inEffect";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * Every base slot answers false; an index above 3 throws, as in the other _ln_ lookups.
     */
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    /**
     * The 0 + index keeps the overall slot equal to the base index, because the base fields occupy
     * the first slots.
     */
    private Object getBaseField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, 0 + index, txn);
    }

    private void setBaseField(Object value,
                              int index,
                              Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this,
                0 + index,
                value,
                txn);
    }

    /**
     * Swap slots are numbered after the superclass's field count, not from zero.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), ((Data) value));
    }
}
