/*
 * Records a change of the database access role and applies it to a PermissionStorageBuilder. The
 * role is a fifth persistent slot after the four base fields. It is written to XML by its enum
 * name and read back either from that name or from a boolean readOnly attribute. getEventName
 * returns a fixed display name, and getEventDetails returns the role's own display name.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class DatabaseAccessRoleChange extends AbstractEvent implements DefaultObjectGraphMember {

    /**
     * Display name returned by getEventName for every instance.
     */
    public static UIName EVENT_NAME = UIName.DE("\u00c4nderung der Benutzerrolle f\u00fcr den Zugriff auf das Datenmodell");

	private DatabaseAccessRole databaseAccessRole;

    public DatabaseAccessRoleChange(@NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt, @NotNull UTC inEffect, DatabaseAccessRole databaseAccessRole) {
        super(responsibleUser, createdAt, inEffect);

        this.databaseAccessRole = databaseAccessRole;
    }
    
    public DatabaseAccessRoleChange(@NotNull LNElement xml) {
        super(xml);

        // When readOnly is present it decides the role: true gives OBSERVER and false gives
        // EDITOR, and any databaseAccessRole attribute is then ignored.
        if (XMLUtil.containsAttribute(xml, "readOnly")){
        	databaseAccessRole = XMLUtil.getBoolean(xml, "readOnly", true) ? DatabaseAccessRole.OBSERVER : DatabaseAccessRole.EDITOR;
        }else{
        	// Enum valueOf needs the exact constant name, as toXML writes it through name(); an
        	// unknown name throws IllegalArgumentException.
        	databaseAccessRole = DatabaseAccessRole.valueOf(XMLUtil.getString(xml, "databaseAccessRole"));
        }
    }

    @Override
    public int getEventId() {
        // AbstractEvent's toXML writes this value as the eventId attribute.
        return EventType.DATABASE_ACCESS_ROLE_CHANGE;
    }

    @Override
    public void apply(@NotNull PermissionStorageBuilder target) {
        // Only the role is passed; base fields such as inEffect are not given to the builder.
        target.setDatabaseAccessRole(databaseAccessRole);
    }

	public DatabaseAccessRole getDatabaseAccessRole() {
		return databaseAccessRole;
	}
    
    @Override
	@NotNull
    public LNElement toXML(String tagName) {
    	LNElement element = super.toXML(tagName);
    	// Written by enum name, the form read back by the XML constructor's valueOf branch; no
    	// readOnly attribute is written.
    	element.setAttribute("databaseAccessRole", XMLUtil.toString(databaseAccessRole.name()));
    	return element;
    }

	@Override
	public @NotNull UIName getEventName() {
		return EVENT_NAME;
	}

	@Override
	public @NotNull UIText getEventDetails() {
		// The detail text comes from the role itself, so each role supplies its own label.
		return databaseAccessRole.getNameForRole();
	}
	
    /**
     * Local slot 0 of this class, stored at overall slot 4 by readField and writeField.
     */
    private static int databaseAccessRoleIndex = 0;

    private static int dataFieldCount = 1;

    public DatabaseAccessRoleChange(LogConstructorElement element) {
        super(element);
    }

    public DatabaseAccessRoleChange(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        try {
            // Indexes below 4 go to AbstractEvent; slot 4 is the role, and any higher index throws
            // IllegalStateException.
            if (index < 4) {
                return super._ln_getFieldValue(index);
            }
            switch (index - 4) {
                case 0:
                    return databaseAccessRole;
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
                    // The cast throws ClassCastException if the store passes a value that is not a
                    // DatabaseAccessRole.
                    databaseAccessRole = ((DatabaseAccessRole) value);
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
        // Four base slots plus the role.
        return 5;
    }

    @Override
    public String _ln_getFieldName(int index) {
        try {
            if (index < 4) {
                return super._ln_getFieldName(index);
            }
            switch (index - 4) {
                case 0:
                    return "databaseAccessRole";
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
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw e;
        }
    }

    private Object readField(int index, Transaction txn) {
        // The 4 is the base class field count, so this reads the overall slot for the given local
        // index.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 4, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this,
                index + 4,
                value,
                txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // Swap indexes start after the superclass's count of four.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), ((Data) value));
    }
}
