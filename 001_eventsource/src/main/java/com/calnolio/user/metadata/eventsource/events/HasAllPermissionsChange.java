package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Event for changes to the administrator status of a user.
 * Convention: Change from "not administrator" --> "administrator" == hasAllPermissions => true
 * Change from "administrator" --> "not administrator" == hasAllPermissions => false
 */
public class HasAllPermissionsChange extends AbstractEvent implements DefaultObjectGraphMember
{
	public static UIName EVENT_NAME = UIName.DE("Benutzer hat sämtliche Berechtigungen für das Datenmodell");

	/**
	 * @ln:field
	 * @ln:no-getter
	 */
	private boolean allPermissions;

	// Data indices of the fields, relative to the inherited fields
	private static int allPermissionsIndex = 0;
	private static int dataFieldCount = 1;

	/**
	 * Creates a new instance of the {@link HasAllPermissionsChange}
	 * @param responsibleUser The responsible user
	 * @param createdAt       Time the change was made
	 * @param inEffect        Time the change takes effect
	 * @param allPermissions  true if all permissions were granted, false if they were revoked
	 */
	public HasAllPermissionsChange(@NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt, @NotNull UTC inEffect, boolean allPermissions) {
		super(responsibleUser, createdAt, inEffect);
		// The field is set directly, not through writeField and the transaction's change manager.
		this.allPermissions = allPermissions;
	}

	/**
	 * Creates a {@link HasAllPermissionsChange} from xml
	 * @param el Xml element from which to create the event
	 */
	public HasAllPermissionsChange(@NotNull LNElement el) {
		super(el);
		// A missing attribute reads as false, which means the permissions were revoked.
		allPermissions = XMLUtil.getBoolean(el, "hasAllPermissions", false);
	}

	@Override
	public int getEventId() {
		return EventType.HAS_ALL_PERMISSIONS_CHANGE;

	}

	/**
	 * @return the boolean value whether the user is the administrator
	 */
	public boolean hasAllPermissions() {
		return allPermissions;
	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		// Only the flag is passed to the builder; this event gives it no user id.
		builder.setAdministrator(hasAllPermissions());
	}

	@Override
	@NotNull
	public LNElement toXML(String tagName) {
		LNElement el = super.toXML(tagName);
		// This is written under the same attribute name the XML constructor reads.
		el.setAttribute("hasAllPermissions", XMLUtil.toString(allPermissions));

		return el;
	}

	@Override
	@NotNull
	public UIName getEventName() {
		return EVENT_NAME;
	}

	/**
	 * @return the event details as a UIText
	 */
	@Override
	@NotNull
	public UIText getEventDetails() {
		if(allPermissions == true) {
			return UIText.DE("Sämtliche Berechtigungen hinzugefügt");
		}

		return UIText.DE("Sämtliche Berechtigungen entfernt");
	}

/**
 * Index 4 is the only own field. Indices below 4 go to the superclass.
 */
public java.lang.Object _ln_getFieldValue(int index) {
if (index<4) {
	return super._ln_getFieldValue(index);
}
int dataIndex = index-4;
switch (dataIndex) {
case 0: {
return this.allPermissions;
}
default:
	throw new IllegalStateException("wrong index: "+ index);
}
}
public void _ln_setFieldValue(int index,java.lang.Object newValue) {
if (index<4) {
	super._ln_setFieldValue(index,newValue);
} else {
int dataIndex = index-4;
switch (dataIndex) {
case 0: {
// Unboxing a null value here throws NullPointerException.
this.allPermissions = (Boolean)newValue;
return;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
}
public int _ln_getFieldCount() {
// This is the 4 inherited fields plus allPermissions.
return 5;
}
public String _ln_getFieldName(int index) {
if (index<4) {
	return super._ln_getFieldName(index);
}
int dataIndex = index - 4;
switch (dataIndex) {
case 0: {
// The reported field name differs from the XML attribute "hasAllPermissions".
return "userHasAllPermissions";
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
public boolean _ln_isSwappedField(int index) {
if (index<4) {
	return super._ln_isSwappedField(index);
}
int dataIndex = index - 4;
switch (dataIndex) {
case 0: {
return false;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
private Object readField(int index,ln.imdb.txn.Transaction txn) {
return this._ln_getChangeManager(txn).getFieldValue(this,index+4, txn);
}
private void writeField(java.lang.Object newValue,int index,ln.imdb.txn.Transaction txn) {
this._ln_getChangeManager(txn).setFieldValue(this,index+4, newValue,txn);
}
private Object readSwapField(int dataIndex,ln.imdb.txn.Transaction txn) {
return txn.readSwapData(this,dataIndex + super._ln_getFieldCount());}
private void writeSwapField(java.lang.Object newValue,int dataIndex,ln.imdb.txn.Transaction txn) {
txn.writeSwapData(this,dataIndex + super._ln_getFieldCount(), ((ln.base_data.Data)newValue));}


    /**
     * This constructor only delegates to the superclass and sets no field of this class.
     */
    public HasAllPermissionsChange(final LogConstructorElement element){
       super(element);

    }
    public HasAllPermissionsChange(final InstanceConstructorElement element){
       super(element);

    }
}
