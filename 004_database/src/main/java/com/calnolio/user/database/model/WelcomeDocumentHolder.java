/*
 * Persistent object that ties one welcome media document to a User and keeps both in
 * transaction-managed slots rather than directly in its fields. Every access goes through
 * getSlotValue and setSlotValue, which shift the slot number by 3 and read or write through the
 * change manager of the current Transaction. Because of that shift, each slot lines up with the
 * field indexes that the _ln_ methods expose. The document can be loaded from and written back to
 * XML, replaced through updateDocument, and deleted when the holder is killed. Write permission is
 * decided by the owning user.
 */
package com.calnolio.user.database.model;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A class to wrap a {@link PersistentMediaDocument} to a {@link User}.
 */
public class WelcomeDocumentHolder extends DefaultIdentifiable implements MediaDocumentProvider, DefaultObjectGraphMember {

    /**
     * Slot numbers are offset by 3 in getSlotValue and setSlotValue. documentSlot 0 therefore
     * becomes field index 3, which _ln_getFieldName calls "welcomeDocument", and userSlot 1
     * becomes index 4, called "user".
     */
    private static int documentSlot = 0;

    private static int userSlot = 1;

    private static int spareSlot = 2;

    private PersistentMediaDocument document;

    private User user;

    /**
     * Only the user slot and the name are set here; the document slot stays empty until
     * loadFromXml or updateDocument fills it.
     */
    WelcomeDocumentHolder(User user) {
        super();
        Transaction txn = Transaction.current();
        setSlotValue(user, userSlot, txn);
        setName(UIName.DE("Willkommen-Section"));
    }

    /**
     * Instantiates a WelcomeDocumentHolder from XML.
     * @param user the user the welcome document is associated to.
     * @param element the LNElement representing the Holder.
     */
    WelcomeDocumentHolder(User user, LNElement element) {
        super(element);
        Transaction txn = Transaction.current();
        setSlotValue(user, userSlot, txn);
        // The user slot is written before the document is read, so the holder is already linked to
        // its user while the XML is loaded.
        loadFromXml(element);
        // read sub-elements
    }

    @Nullable
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        // Always throws; write access is decided through objectAllowsWriteAccess instead.
        throw new ShouldNeverHappenException("Should not be reached");
    }

    @Override
    public boolean objectAllowsWriteAccess() {
        Transaction txn = Transaction.current();
        // The cast expects the user slot to hold a User; whatever that user allows is returned
        // unchanged.
        User usr = (User) getSlotValue(userSlot, txn);
        return usr.objectAllowsWriteAccess();
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        PersistentMediaDocument result = (PersistentMediaDocument) this.getSlotValue(documentSlot, txn);
        // The stored PersistentMediaDocument is converted on every call, so callers receive a
        // MediaDocument rather than the persistent form.
        return PersistentMediaDocument.toMediaDocument(result);
    }

    public User getUser() {
        Transaction txn = Transaction.current();
        return (User) getSlotValue(userSlot, txn);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
        // no reasons found
    }

    void loadFromXml(LNElement element) {
        Transaction txn = Transaction.current();
        // The holder's own object ID is passed in with the XML names, and the result replaces
        // whatever document slot value was there before.
        setSlotValue(PersistentMediaDocument.fromXMLElement(element, "WelcomeMediaDocument", "description", getObjectID()), documentSlot, txn);
    }

    LNElement toXmlElement() {
        Transaction txn = Transaction.current();
        LNElement result = super.getLNXMLElement("WelcomeDocumentHolder", false);


        // The document is written into the element produced by the superclass, under the same name
        // that loadFromXml reads, so the two round-trip.
        PersistentMediaDocument.fillXMLElement(result, (PersistentMediaDocument) this.getSlotValue(documentSlot, txn), "WelcomeMediaDocument");

        return result;
    }

    @Override protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        Transaction txn = Transaction.current();
        // The superclass kill runs first, and only then is the document slot replaced by the
        // result of deleting the stored document.
        super.doKill(optionalHints);
        setSlotValue(PersistentMediaDocument.delete((PersistentMediaDocument) getSlotValue(documentSlot, txn)), documentSlot, txn);
    }

    void updateDocument(MediaDocument mediaDocument) {
        Transaction txn = Transaction.current();
        // The current persistent document, the new content and this object's ID are combined by
        // updateBy, and its result is written back into the document slot.
        setSlotValue(PersistentMediaDocument.updateBy((PersistentMediaDocument) (getSlotValue(documentSlot, txn)), mediaDocument, this.getObjectID()), documentSlot, txn);
    }

    
    @Override
    public Object _ln_getFieldValue(final int _ln_index) {
        // Indexes 0 to 2 belong to the superclass, and 3 and 4 map to this class's fields; any
        // other index throws IllegalStateException.
        if (_ln_index < 3) return super._ln_getFieldValue(_ln_index); 
                switch (_ln_index-3) {
        case 0:
            return document;
        case 1:
            return user;
        default:
            throw new IllegalStateException("wrong index: "+_ln_index);
        }
        }
    
    @Override
    public void _ln_setFieldValue(final int _ln_index, final Object value) {
        if (_ln_index < 3) { super._ln_setFieldValue(_ln_index, value); return; }
                switch (_ln_index-3) {
        case 0:
            document = (PersistentMediaDocument)value;
            break;
        case 1:
            user = (User)value;
            break;
        default:
            throw new IllegalStateException("wrong index: "+_ln_index);
        }
        }
    
    @Override
    public int _ln_getFieldCount() {
        // The count is 5: three indexes handled by the superclass plus this class's two fields.
        return 5;
        }
    
    @Override
    public String _ln_getFieldName(final int _ln_index) {
        if (_ln_index < 3) return super._ln_getFieldName(_ln_index); 
                switch (_ln_index-3) {
        case 0:
            return "welcomeDocument";
        case 1:
            return "user";
        default:
            throw new IllegalStateException("wrong index: "+_ln_index);
        }
        }
    
    @Override
    public boolean _ln_isSwappedField(final int _ln_index) {
        if (_ln_index < 3) return super._ln_isSwappedField(_ln_index); 
                switch (_ln_index-3) {
        case 0:
            return false;
        case 1:
            return false;
        default:
            throw new IllegalStateException("wrong index: "+_ln_index);
        }
        }
    
    /**
     * The slot-to-field offset of 3 matches the split used by the _ln_ accessor methods above.
     */
    private Object getSlotValue(int _ln_index, Transaction _ln_txn) {
        return _ln_getChangeManager(_ln_txn).getFieldValue(this, _ln_index+3, _ln_txn);
    }
    
    private void setSlotValue(Object _ln_value, int _ln_index, Transaction _ln_txn) {
        _ln_getChangeManager(_ln_txn).setFieldValue(this, _ln_index+3, _ln_value, _ln_txn);
            }

    /**
     * Swap data uses the superclass field count as its offset instead of the fixed 3 used for
     * slots.
     */
    private Object getSwapValue(int _ln_index, Transaction _ln_txn) {
        return _ln_txn.readSwapData(this, _ln_index+super._ln_getFieldCount());
    }

    private void setSwapValue(Object _ln_value, int _ln_index, Transaction _ln_txn) {
        _ln_txn.writeSwapData(this, _ln_index+super._ln_getFieldCount(), (Data)_ln_value);
    }

    /**
     * Delegates entirely to the superclass and writes no slot.
     */
    public WelcomeDocumentHolder(LogConstructorElement _ln_id) {
        super(_ln_id);
    }

    /**
     * Like the constructor above, it sets neither the user slot nor the document slot.
     */
    public WelcomeDocumentHolder(InstanceConstructorElement _ln_ice) {
        super(_ln_ice);
    }

}
