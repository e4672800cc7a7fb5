/*
 * Adds two permission sets, added and removed, to the base event as ReadableDataSet values in
 * slots 4 and 5, after the four base slots. The JDK-set constructor converts both inputs through
 * ISet. toXML encodes the stored sets under the attribute names that the XML constructor decodes.
 * handleUpdate rewrites every permission of one category in both sets through a caller-supplied
 * function and writes the results back. Reads and writes go through Transaction.current(), so an
 * active transaction is required.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.collection.ReadableDataSet;
import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPermissionChange
        extends AbstractEvent
        implements DefaultObjectGraphMember {
    private ReadableDataSet<Permission> addedPermissions;
    private ReadableDataSet<Permission> removedPermissions;

    /**
     * Each JDK set is bridged into an ISet and wrapped, so the slot holds a ReadableDataSet rather
     * than the caller's Set object.
     */
    public AbstractPermissionChange(@NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt, UTC inEffect, @NotNull Set<Permission> addedPermissions, Set<Permission> removedPermissions) {
        super(responsibleUser, createdAt, inEffect);
        Transaction txn = Transaction.current();
        setPermissionSetField(ReadableDataSet.valueOf(ISet.ofAll(JdkCollectionBridge.asYdkObjectIterable(addedPermissions))), addedPermissionsIndex, txn);
        setPermissionSetField(ReadableDataSet.valueOf(ISet.ofAll(JdkCollectionBridge.asYdkObjectIterable(removedPermissions))), removedPermissionsIndex, txn);
    }

    /**
     * The attribute names are singular, addedPermission and removedPermission, matching toXML; the
     * cast checks only that the decoded value is a ReadableDataSet, not its element type.
     */
    public AbstractPermissionChange(@NotNull LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();
        setPermissionSetField((ReadableDataSet<Permission>) Encodings.decodeFromXML(XMLUtil.getString(xml, "addedPermission")), addedPermissionsIndex, txn);
        setPermissionSetField((ReadableDataSet<Permission>) Encodings.decodeFromXML(XMLUtil.getString(xml, "removedPermission")), removedPermissionsIndex, txn);
    }

    @NotNull
    public RSet<Permission> getAddedPermissions() {
        Transaction txn = Transaction.current();
        // Returns the set held in the slot, typed as RSet for callers.
        return (ReadableDataSet<Permission>) getPermissionSetField(addedPermissionsIndex, txn);
    }

    @NotNull
    public RSet<Permission> getRemovedPermissions() {
        Transaction txn = Transaction.current();
        return (ReadableDataSet<Permission>) getPermissionSetField(removedPermissionsIndex, txn);
    }

    @Override
    @NotNull
    public LNElement toXML(String tagName) {
        Transaction txn = Transaction.current();
        LNElement xml = super.toXML(tagName);
        // The stored set is copied into a fresh ISet and wrapped again before encoding, giving the
        // same shape the JDK-set constructor produces.
        xml.setAttribute("addedPermission", Encodings.encodeToXML(ReadableDataSet.valueOf(ISet.ofAll(JdkCollectionBridge.asYdkObjectIterable(
                (ReadableDataSet<Permission>) getPermissionSetField(addedPermissionsIndex, txn))))));
        xml.setAttribute("removedPermission", Encodings.encodeToXML(ReadableDataSet.valueOf(ISet.ofAll(JdkCollectionBridge.asYdkObjectIterable(
                (ReadableDataSet<Permission>) getPermissionSetField(removedPermissionsIndex, txn))))));
        return xml;
    }

    /**
     * Both sets are rewritten with the same category and function, so a permission in that
     * category is replaced in whichever set holds it.
     */
    @Override
    public final void handleUpdate(@NotNull String permissionCategory, @NotNull Function<Boolean, Permission> permissionUpdate) {
        Transaction txn = Transaction.current();
        // replacePermissionsInCategory returns the same set object when nothing matched, so in
        // that case the slot gets its old value back.
        setPermissionSetField(replacePermissionsInCategory((ReadableDataSet<Permission>) getPermissionSetField(addedPermissionsIndex, txn), permissionCategory, permissionUpdate), addedPermissionsIndex, txn);
        setPermissionSetField(replacePermissionsInCategory((ReadableDataSet<Permission>) getPermissionSetField(removedPermissionsIndex, txn), permissionCategory, permissionUpdate), removedPermissionsIndex, txn);
    }

    /**
     * Builds a new set in which each permission of the given category is replaced by
     * targetGenerator applied to its write flag, and all others are kept. For example, with
     * category "A", a read permission of A becomes targetGenerator.apply(false), and a write
     * permission of B is copied unchanged. If no permission matches, the input set itself is
     * returned and no new set is built.
     */
    private static ReadableDataSet<Permission> replacePermissionsInCategory(ReadableDataSet<Permission> permissions, @NotNull String category, @NotNull Function<Boolean, Permission> targetGenerator) {
        boolean changed = false;
        WSet <Permission> targetPermissions = WSet.of();
        for (Permission permission : permissions) {
            if (permission.getPermissionCategory().equals(category)) {
                // changed becomes true even when the generator returns an equal permission, so any
                // match produces a new set.
                changed = true;
                targetPermissions.inject(targetGenerator.apply(permission.isWritePermission()));
            } else {
                targetPermissions.inject(permission);
            }
        }

        return changed ? ReadableDataSet.valueOf(ISet.ofAll(targetPermissions)) : permissions;
    }

    /**
     * Local slot numbers; getPermissionSetField and setPermissionSetField add 4, so these map to
     * overall slots 4 and 5.
     */
    private static int addedPermissionsIndex = 0;

    private static int removedPermissionsIndex = 1;

    private static int dataFieldCount = 2;

    private Object getPermissionSetField(int index, Transaction txn) {
        // The 4 is the base class field count and must change if AbstractEvent gains or loses a
        // slot.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 4, txn);
    }

    private void setPermissionSetField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this,
                index + 4,
                value,
                txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), ((Data) value));
    }

    public AbstractPermissionChange(LogConstructorElement element) {
        super(element);
    }

    public AbstractPermissionChange(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            // Indexes 0 to 3 belong to AbstractEvent; only 4 and 5 are handled here, and any
            // higher index throws IllegalStateException.
            if (index < 4) {
                return super._ln_getFieldValue(index);
            }
            switch (index - 4) {
                case 0:
                    return addedPermissions;
                case 1:
                    return removedPermissions;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        try {
            if (index < 4) {
                super._ln_setFieldValue(index, value);
                return;
            }
            switch (index - 4) {
                case 0:
                    // The unchecked cast relies on the store passing a ReadableDataSet of
                    // permissions for slots 4 and 5.
                    addedPermissions = ((ReadableDataSet<Permission>) value);
                    break;
                case 1:
                    removedPermissions = ((ReadableDataSet<Permission>) value);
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
        // Four base slots plus the two permission sets.
        return 6;
    }

    @Override
    public String _ln_getFieldName(int index) {
        try {
            if (index < 4) {
                return super._ln_getFieldName(index);
            }
            switch (index - 4) {
                case 0:
                    return "addedPermissions";
                case 1:
                    return "removedPermissions";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        try {
            if (index < 4) {
                return super._ln_isSwappedField(index);
            }
            switch (index - 4) {
                case 0:
                    return false;
                case 1:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }
}
