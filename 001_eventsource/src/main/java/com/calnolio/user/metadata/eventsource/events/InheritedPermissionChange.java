package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;

import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Event for changes in a users inherited Permissions from a userGroup
 */
public class InheritedPermissionChange extends AbstractPermissionChange implements DefaultObjectGraphMember
{
	/**
	 * This event's name
	 */
	public static UIName EVENT_NAME = UIName.DE("Änderungen an den Berechtigungen einer Benutzergruppe");

	/**
	 * @ln:field
	 * @ln:no-getter
	 */
	private long userGroupOid;

	/**
	 * @ln:field
	 * @ln:no-getter
	 */
	@NotNull
	private Name userGroupName;

	// Data indices of the fields, relative to the inherited fields
	private static int userGroupNameIndex = 0;
	/**
	 * These indices must match the switch cases below: 0 userGroupName, 1 userGroupOid. The
	 * dataFieldCount of 2 plus the 6 fields below index 6 that belong to AbstractPermissionChange
	 * gives the 8 returned by _ln_getFieldCount.
	 */
	private static int userGroupOidIndex = 1;
	private static int dataFieldCount = 2;

	/**
	 * Creates a new instance of the {@link InheritedPermissionChange}
	 * @param responsibleUser     The responsible user
	 * @param createdAt           Time the change was made
	 * @param inEffect            Time the change takes effect
	 * @param userGroup           The affected user group
	 * @param addedPermissions    Add permission
	 * @param removedPermissions  Remove permission
	 */
	public InheritedPermissionChange(@NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt, @NotNull UTC inEffect, @NotNull IdentifiableView userGroup,
			@NotNull Set<Permission> addedPermissions, @NotNull Set<Permission> removedPermissions) {
		super(responsibleUser, createdAt, inEffect, addedPermissions, removedPermissions);
		this.userGroupOid  = userGroup.getObjectID();
		// Only the group's global name is kept, as it was when the event was created.
		this.userGroupName = userGroup.getNameData().getGlobalName();
	}

	/**
	 * Creates a new instance of the {@link InheritedPermissionChange} from xml
	 * @param el Xml representation of this class
	 */
	public InheritedPermissionChange(@NotNull LNElement el) {
		super(el);
		userGroupOid  = XMLUtil.getLong(el, "userGroupOID");
		// The attribute names read here must match the ones toXML writes.
		userGroupName = Encodings.decodeFromXML(XMLUtil.getString(el, "userGroupName"));
	}

	@Override
	public int getEventId() {
		return EventType.INHERITED_PERMISSION_CHANGE;
	}

	/**
	 * Gets the {@link IdentifiableView} of the affected user group
	 * @return The affected user group
	 */
	@NotNull
	public IdentifiableView getUserGroup() {
		// A new view is built on each call from the stored object id and name.
		IdentifiableView userGroup = new IdentifiableView(userGroupOid);
		userGroup.setNameData(userGroupName);

		return userGroup;
	}

	@Override
	@NotNull
	public LNElement toXML(String tagName) {
		LNElement el = super.toXML(tagName);
		el.setAttribute("userGroupOID",  XMLUtil.toString(userGroupOid));
		el.setAttribute("userGroupName", Encodings.encodeToXML(userGroupName));

		return el;
	}

	@Override
	@NotNull
	public UIName getEventName() {
		return EVENT_NAME;
	}

	/**
	 * Gets the details of this event as {@link UIText}
	 * @return The inherited permission event's details
	 */
	@Override
	@NotNull
	public UIText getEventDetails() {

		return UIText
				.textDE("Benutzergruppe '%1'")
				.param("%1", userGroupName)
				.build();

	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		// The added and removed sets come from the superclass, and the group is identified only by
		// its object id.
		builder.changeInheritedPermissions(userGroupOid, getAddedPermissions(), getRemovedPermissions());
	}

/**
 * Indices below 6 go to AbstractPermissionChange. Index 6 maps to userGroupName and index 7 to
 * userGroupOid.
 */
public java.lang.Object _ln_getFieldValue(int index) {
if (index<6) {
	return super._ln_getFieldValue(index);
}
int dataIndex = index-6;
switch (dataIndex) {
case 0: {
return this.userGroupName;
}
case 1: {
return this.userGroupOid;
}
default:
	throw new IllegalStateException("wrong index: "+ index);
}
}
public void _ln_setFieldValue(int index,java.lang.Object newValue) {
if (index<6) {
	super._ln_setFieldValue(index,newValue);
} else {
int dataIndex = index-6;
switch (dataIndex) {
case 0: {
this.userGroupName = (Name)newValue;
return;
}
case 1: {
// Unboxing a null value here throws NullPointerException.
this.userGroupOid = (Long)newValue;
return;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
}
public int _ln_getFieldCount() {
// This is the 6 inherited fields plus the 2 own fields.
return 8;
}
public String _ln_getFieldName(int index) {
if (index<6) {
	return super._ln_getFieldName(index);
}
int dataIndex = index - 6;
switch (dataIndex) {
case 0: {
return "userGroupName";
}
case 1: {
return "userGroupOID";
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
public boolean _ln_isSwappedField(int index) {
if (index<6) {
	return super._ln_isSwappedField(index);
}
int dataIndex = index - 6;
switch (dataIndex) {
case 0: {
return false;
}
case 1: {
return false;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
private Object readField(int index,ln.imdb.txn.Transaction txn) {
// The offset of 6 skips the inherited fields to turn a data index into an absolute field index.
return this._ln_getChangeManager(txn).getFieldValue(this,index+6, txn);
}
private void writeField(java.lang.Object newValue,int index,ln.imdb.txn.Transaction txn) {
this._ln_getChangeManager(txn).setFieldValue(this,index+6, newValue,txn);
}
private Object readSwapField(int dataIndex,ln.imdb.txn.Transaction txn) {
return txn.readSwapData(this,dataIndex + super._ln_getFieldCount());}
private void writeSwapField(java.lang.Object newValue,int dataIndex,ln.imdb.txn.Transaction txn) {
txn.writeSwapData(this,dataIndex + super._ln_getFieldCount(), ((ln.base_data.Data)newValue));}


    /**
     * This constructor only delegates to the superclass and sets no field of this class.
     */
    public InheritedPermissionChange(final LogConstructorElement element){
       super(element);

    }
    public InheritedPermissionChange(final InstanceConstructorElement element){
       super(element);

    }
}
