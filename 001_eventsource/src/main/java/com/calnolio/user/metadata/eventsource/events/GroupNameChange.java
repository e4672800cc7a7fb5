/*
 * Records a user group's rename as a persisted event. The constructors write the group's object id
 * and its old and new names through the current transaction's change manager, and the readers
 * fetch them back the same way. apply hands the new name to a PermissionStorageBuilder. toXML and
 * the XML constructor round-trip the three values through XML attributes, and getEventDetails
 * shows both names. The _ln_ methods address fields by absolute index, and any index below four
 * goes to the superclass.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class GroupNameChange extends AbstractEvent implements DefaultObjectGraphMember
{
	/**
	 * Name of this event class
	 */
	public static UIName EVENT_NAME = UIName.DE("Namensänderung");

	/**
	 * @ln:field
	 * @ln:no-getter
	 */
	@NotNull
	private Name oldName;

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
	private Name newName;

	// Data indices of the fields, relative to the inherited fields
	private static int newNameIndex = 0;
	private static int oldNameIndex = 1;
	private static int userGroupOidIndex = 2;
	/**
	 * The three data fields come after the four inherited ones, which gives the total of 7 that
	 * _ln_getFieldCount returns.
	 */
	private static int dataFieldCount = 3;

	/**
	 * Creates a new instance of class {@link GroupNameChange}
	 * @param responsible the responsible user
	 * @param timestamp the timestamp the event occurred.
	 * @param userGroup user group of the name change
	 * @param oldName old name of the user group
	 * @param newName new name of the user group
	 */
	public GroupNameChange(@NotNull IdentifiableView responsible, @NotNull UTC timestamp, @NotNull IdentifiableView userGroup, @NotNull Name oldName, @NotNull Name newName) {
		// The one timestamp fills both time arguments of the superclass constructor.
		super(responsible, timestamp, timestamp);
		Transaction txn = Transaction.current();

		// writeField adds 4 to the data index, so userGroupOidIndex 2 is stored at absolute index
		// 6.
		writeField(userGroup.getObjectID(), userGroupOidIndex, txn);
		writeField(oldName, oldNameIndex, txn);
		writeField(newName, newNameIndex, txn);
	}

	/**
	 * Creates a GroupNameChange from XML
	 * @param el Source XML from which to create the group name change
	 */
	public GroupNameChange(@NotNull LNElement el) {
		super(el);
		Transaction txn = Transaction.current();
		// These attribute names must match the ones toXML writes. The new name is read from
		// "userGroupName", not from "newUserGroupName", which is only the name _ln_getFieldName
		// reports.
		writeField(XMLUtil.getLong(el, "userGroupOID"), userGroupOidIndex, txn);
		writeField((Name) Encodings.decodeFromXML(XMLUtil.getString(el, "oldUserGroupName")), oldNameIndex, txn);
		writeField((Name) Encodings.decodeFromXML(XMLUtil.getString(el, "userGroupName")), newNameIndex, txn);
	}

	@Override
	public int getEventId() {
		return EventType.GROUP_NAME_CHANGE;
	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		Transaction txn = Transaction.current();
		// The id comes back as the boxed Long stored at construction. The builder receives the new
		// name as a plain string.
		builder.changeGroupName((Long) readField(userGroupOidIndex, txn), ((Name) readField(newNameIndex, txn)).stringValue());
	}

	/**
	 * Gets the {@link IdentifiableView} of the user group
	 * @return User group the name change affected
	 */
	@NotNull
	public IdentifiableView getUserGroup() {
		Transaction txn = Transaction.current();
		// The view is built from the id alone and then given the new name, so it shows the group
		// as it is after the change.
		IdentifiableView userGroup = new IdentifiableView(((Long) readField(userGroupOidIndex, txn)).longValue());
		userGroup.setNameData((Name) readField(newNameIndex, txn));

		return userGroup;
	}

	/**
	 * Gets the new name of the changed user's group
	 * @return The user group's new name
	 */
	@NotNull
	public Name getNewName() {
		Transaction txn = Transaction.current();
		return (Name) readField(newNameIndex, txn);
	}

	@Override
	@NotNull
	public LNElement toXML(String tagName) {
		Transaction txn = Transaction.current();
		LNElement el = super.toXML(tagName);
		el.setAttribute("userGroupOID",       XMLUtil.toString(((Long) readField(userGroupOidIndex, txn)).longValue()));
		el.setAttribute("oldUserGroupName",   Encodings.encodeToXML((Name) readField(oldNameIndex, txn)));
		el.setAttribute("userGroupName",      Encodings.encodeToXML((Name) readField(newNameIndex, txn)));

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
		Transaction txn = Transaction.current();

		// %1 is filled with the old name and %2 with the new name.
		return UIText.textDE("Namensänderung von '%1' zu '%2'")
				.param("%1", (Name) readField(oldNameIndex, txn))
				.param("%2", (Name) readField(newNameIndex, txn))
				.build();

	}

public java.lang.Object _ln_getFieldValue(int index) {
// Indices 0 to 3 are inherited. For example, index 5 gives dataIndex 1 and returns oldName, and
// index 7 or higher throws.
if (index<4) {
	return super._ln_getFieldValue(index);
}
int dataIndex = index-4;
switch (dataIndex) {
case 0: {
return this.newName;
}
case 1: {
return this.oldName;
}
case 2: {
return this.userGroupOid;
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
this.newName = (Name)newValue;
return;
}
case 1: {
this.oldName = (Name)newValue;
return;
}
case 2: {
// Unboxing the Long means a null value would throw a NullPointerException.
this.userGroupOid = (Long)newValue;
return;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
}
public int _ln_getFieldCount() {
// The four inherited fields plus three data fields give 7.
return 7;
}
public String _ln_getFieldName(int index) {
if (index<4) {
	return super._ln_getFieldName(index);
}
int dataIndex = index - 4;
switch (dataIndex) {
case 0: {
return "newUserGroupName";
}
case 1: {
return "oldUserGroupName";
}
case 2: {
return "userGroupOID";
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
/**
 * None of the three data fields is reported as swapped.
 */
public boolean _ln_isSwappedField(int index) {
if (index<4) {
	return super._ln_isSwappedField(index);
}
int dataIndex = index - 4;
switch (dataIndex) {
case 0: {
return false;
}
case 1: {
return false;
}
case 2: {
return false;
}
default:
	throw new IllegalStateException("wrong index: " + index);
}
}
private Object readField(int index,ln.imdb.txn.Transaction txn) {
// A data index is turned into an absolute index by adding 4, so newNameIndex 0 reads index 4. This
// matches case 0 of _ln_getFieldValue.
return this._ln_getChangeManager(txn).getFieldValue(this,index+4, txn);
}
private void writeField(java.lang.Object newValue,int index,ln.imdb.txn.Transaction txn) {
this._ln_getChangeManager(txn).setFieldValue(this,index+4, newValue,txn);
}
private Object readSwapField(int dataIndex,ln.imdb.txn.Transaction txn) {
// The swap index is offset by the superclass's own field count, not by a fixed 4.
return txn.readSwapData(this,dataIndex + super._ln_getFieldCount());}
private void writeSwapField(java.lang.Object newValue,int dataIndex,ln.imdb.txn.Transaction txn) {
txn.writeSwapData(this,dataIndex + super._ln_getFieldCount(), ((ln.base_data.Data)newValue));}


    /**
     * The element is passed straight to the superclass, and no data fields are written here.
     */
    public GroupNameChange(final LogConstructorElement element){
       super(element);

    }
    public GroupNameChange(final InstanceConstructorElement element){
       super(element);

    }
}
