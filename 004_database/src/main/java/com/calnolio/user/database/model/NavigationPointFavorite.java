/*
 * Stores one favorite as a user-named link to another object's navigation point, kept as a plain
 * OID. Both constructors and every read go through readField and writeField, which shift this
 * class's own field index past the superclass's three and route the value through the current
 * transaction's change manager. The _ln_ methods expose the fields to the persistence layer by
 * absolute index, so the constants, the offset of 3 and the field count of 4 must stay in step.
 * getLNXMLElement and the LNElement constructor write and read the same "navigationPointOID"
 * attribute, so an exported favorite keeps its target on import.
 */
package com.calnolio.user.database.model;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A favorite of a user in a {@link FavoriteFolder}: a named link to the navigation point of another object.
 */
@Persistent
public class NavigationPointFavorite extends DefaultIdentifiable implements FavoriteElement, DefaultObjectGraphMember {

    /**
     * Raw slot of the persistent field; elsewhere in this class it is only read and written
     * through readField and writeField, and only the _ln_ accessors touch the slot directly.
     */
    private long navigationPointOID;

    /**
     * Offset of navigationPointOID among this class's own fields; readField and writeField add the
     * superclass's three, so the absolute index is 0 + 3 = 3.
     */
    private static int navigationPointOIDIndex = 0;

    public NavigationPointFavorite(@NotNull NameData name, long navigationPointOID) {
        super();
        setName(name);
        // The OID goes through the current transaction's change manager like every other access in
        // this class, not into the field directly.
        writeField(navigationPointOID, navigationPointOIDIndex, Transaction.current());
    }

    public NavigationPointFavorite(LNElement element) {
        super(element);
        // Reads the attribute that getLNXMLElement writes, so export and import keep the same
        // target.
        writeField(XMLUtil.getLong(element, "navigationPointOID"), navigationPointOIDIndex, Transaction.current());
    }

    @Override
    public User getUser() {
        // Precondition: the parent is a FavoriteFolder; any other parent fails here with a
        // ClassCastException.
        return ((FavoriteFolder) getParent()).getUser();
    }

    @Override
    public boolean objectAllowsWriteAccess() {
        // Whether the favorite may be changed is decided by its owning user, not by the favorite
        // itself.
        return getUser().objectAllowsWriteAccess();
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", getNameData());
        data.put("navigationPointOID", readField(navigationPointOIDIndex, Transaction.current()));
        return data;
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        // Only the name is taken from panel data; a "navigationPointOID" entry is ignored, so the
        // target stays as it was constructed.
        if (data.containsKey("name")) {
            setName((NameData) data.get("name"));
        }
    }

    @Override
    protected LNElement getLNXMLElement(String tagName) {
        LNElement element = super.getLNXMLElement(tagName);
        element.setAttribute("navigationPointOID", XMLUtil.toString((Long) readField(navigationPointOIDIndex, Transaction.current())));
        return element;
    }

    // persistence field access; the first three indices belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return navigationPointOID;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                navigationPointOID = (Long) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus navigationPointOID at index 3.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "navigationPointOID";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }
}
