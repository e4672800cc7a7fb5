/*
 * Records that a permission holder joined a user group, keeping the holder's path, the group's
 * name and the group's local permissions at that moment. Instances come either from live data,
 * through the constructor taking a PermissionStore, or from XML. toXML writes the userPath and
 * userGroupName attributes plus one Permission child per permission, and the XML constructor reads
 * the same items back. The group name goes through the transaction's change manager, while the
 * path and the permission set are plain fields. apply replays the join into a
 * PermissionStorageBuilder, and the _ln_ methods expose the three own fields to the persistence
 * layer after the four superclass fields.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class GroupJoinEvent
 extends AbstractEvent
 implements DefaultObjectGraphMember
{
	/**
	 * Assigned once in the static initializer and returned by getEventName.
	 */
	public static UIName EVENT_NAME;
	/**
	 * Its first OID is the group's object id. The constructor asserts this, and getUserGroup and
	 * apply read it back.
	 */
	private PermissionHolderPath permissionHolderPath;
	private Name userGroupName;
	/**
	 * The group's permissions as recorded; handleUpdate replaces members of this set in place.
	 */
	private PersistentSet<Permission> userGroupPermissions;
	// indices of this class's persistent fields, counted after the superclass's fields
	private static int PERMISSION_HOLDER_PATH_INDEX = 0;
	private static int USER_GROUP_NAME_INDEX = 1;
	private static int USER_GROUP_PERMISSIONS_INDEX = 2;
	private static int OWN_FIELD_COUNT = 3;
	
	public GroupJoinEvent(@NotNull IdentifiableView changeAuthor,
	                      @NotNull UTC registrationTimestamp, 
	                      @NotNull UTC occurrenceTimestamp,
	                      @NotNull IdentifiableView userGroup,
	                      @NotNull PermissionHolderPath path,
	                      @NotNull PermissionStore permissionStore)
	{
		super(changeAuthor, registrationTimestamp, occurrenceTimestamp);
		Transaction transaction = Transaction.current();
		// Checked only when assertions are enabled: the path must start with the joined group.
		assert path.getOIDs().get(0).longValue() == userGroup.getObjectID();
		this.permissionHolderPath = path;
		// Stored through the change manager at slot 5 (index 1 plus 4), not by assigning
		// userGroupName directly.
		writeTrackedField(userGroup.getNameData().getGlobalName(), USER_GROUP_NAME_INDEX, transaction);
		// Collects the store's local permissions from its iterator into a new persistent set.
		userGroupPermissions = new PersistentHashSet<>(IteratorUtil.buildSet(permissionStore.getLocalPermissionsIterator()));
	}
	
	public GroupJoinEvent(@NotNull LNElement xml)
	{
		super(xml);
		Transaction transaction = Transaction.current();
		permissionHolderPath = Encodings.decodeFromXML(XMLUtil.getString(xml, "userPath"));
		Name groupName = Encodings.decodeFromXML(XMLUtil.getString(xml, "userGroupName"));
		writeTrackedField(groupName, USER_GROUP_NAME_INDEX, transaction);
		
		userGroupPermissions = new PersistentHashSet<>();
		// Each Permission child adds one decoded permission. With no children the set stays empty,
		// and equal permissions collapse into one entry.
		for (LNElement element : xml.getChildren("Permission"))
		{
			Permission permission = Encodings.decodeFromXML(XMLUtil.getString(element, "permission"));
			userGroupPermissions.add(permission);
		}
	}
	
	@Override
	public int getEventId()
	{
		// Must equal the id this class is registered under in EventType, since createEvent asserts
		// it.
		return EventType.GROUP_JOIN_EVENT;
	}
	
	@NotNull
	public IdentifiableView getUserGroup()
	{
		Transaction transaction = Transaction.current();
		// The view carries only the object id from the path and the tracked name.
		IdentifiableView groupView = new IdentifiableView(permissionHolderPath.getOIDs().get(0).longValue());
		groupView.setNameData((Name) readTrackedField(USER_GROUP_NAME_INDEX, transaction));
		return groupView;
	}
	
	@NotNull
	public Set<Permission> getPermissions()
	{
		return userGroupPermissions;
	}
	
	@NotNull
	public PermissionHolderPath getPermissionHolderPath()
	{
		return permissionHolderPath;
	}
	
	/**
	 * Changes the name later returned by getUserGroup, getEventDetails, apply and toXML; the path
	 * and the permissions stay unchanged.
	 */
	public void setUserGroupName(@NotNull Name name)
	{
		Transaction transaction = Transaction.current();
		writeTrackedField(name, USER_GROUP_NAME_INDEX, transaction);
	}
	
	@Override
	public void apply(@NotNull PermissionStorageBuilder permissionStorageBuilder)
	{
		Transaction transaction = Transaction.current();
		// Passes the group id, the name as a string and the event's own permission set.
		permissionStorageBuilder.joinGroup(permissionHolderPath.getOIDs().get(0).longValue(),
		                                   ((Name) readTrackedField(USER_GROUP_NAME_INDEX, transaction)).stringValue(),
		                                   userGroupPermissions);
	}
	
	@Override
	@NotNull
	public LNElement toXML(String rootName)
	{
		Transaction transaction = Transaction.current();
		// The superclass writes its common content first; this method then adds the group
		// attributes and the Permission children to the same element.
		LNElement xml = super.toXML(rootName);
		xml.setAttribute("userPath", Encodings.encodeToXML(permissionHolderPath));
		xml.setAttribute("userGroupName",
		                 Encodings.encodeToXML((Name) readTrackedField(USER_GROUP_NAME_INDEX, transaction)));
		for (Permission permission : userGroupPermissions)
		{
			LNElement element = new LNElement("Permission");
			element.setAttribute("permission", Encodings.encodeToXML(permission));
			xml.addChild(element);
		}
		return xml;
	}
	
	@Override
	@NotNull
	public UIName getEventName()
	{
		return EVENT_NAME;
	}
	
	@Override
	@NotNull
	public UIText getEventDetails()
	{
		Transaction transaction = Transaction.current();
		// German text whose %1 placeholder is filled with the tracked group name.
		return UIText.textDE("Benutzergruppe '%1'")
		             .param("%1", (Name) readTrackedField(USER_GROUP_NAME_INDEX, transaction))
		             .build();
	}
	
	@Override
	public void handleUpdate(@NotNull String permissionCategory, @NotNull Function<Boolean, Permission> transform)
	{
		// Matching permissions are collected into a list first, so the set is not modified while
		// it is being streamed. For example, with category "x", a write permission of that
		// category is removed and replaced by transform.apply(true), while permissions of other
		// categories are untouched.
		List<Permission> permissionsToReplace = userGroupPermissions.stream().
				filter(p -> p.getPermissionCategory().equals(permissionCategory)).
				collect(Collectors.toList());
		userGroupPermissions.removeAll(permissionsToReplace);
		permissionsToReplace.stream().
				map(p -> transform.apply(p.isWritePermission())).
				forEach(userGroupPermissions::add);
	}
	
	@Override
	public Object _ln_getFieldValue(int i)
	{
		// Indices 0 to 3 belong to the superclass; 4, 5 and 6 map to the path, the raw name field
		// and the permission set, so i = 5 returns userGroupName.
		if (i < 4)
		{
			return super._ln_getFieldValue(i);
		}
		switch (i - 4)
		{
			case 0:
				return permissionHolderPath;
			case 1:
				return userGroupName;
			case 2:
				return userGroupPermissions;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}
	
	@Override
	public void _ln_setFieldValue(int i, Object value)
	{
		if (i < 4)
		{
			super._ln_setFieldValue(i, value);
			return;
		}
		switch (i - 4)
		{
			case 0:
				permissionHolderPath = (PermissionHolderPath) value;
				return;
			case 1:
				userGroupName = (Name) value;
				return;
			case 2:
				userGroupPermissions = (PersistentSet<Permission>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}
	
	@Override
	public int _ln_getFieldCount()
	{
		// Four superclass fields plus three own fields.
		return 7;
	}
	
	@Override
	public String _ln_getFieldName(int i)
	{
		if (i < 4)
		{
			return super._ln_getFieldName(i);
		}
		switch (i - 4)
		{
			case 0:
				return "permissionHolderPath";
			case 1:
				return "userGroupName";
			case 2:
				return "userGroupPermissions";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}
	
	@Override
	public boolean _ln_isSwappedField(int i)
	{
		// None of the three own fields is swapped.
		if (i < 4)
		{
			return super._ln_isSwappedField(i);
		}
		switch (i - 4)
		{
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}
	
	private Object readTrackedField(int index, Transaction transaction)
	{
		// Adding 4 turns an own-field index into the object-wide slot, so USER_GROUP_NAME_INDEX 1
		// becomes slot 5, the userGroupName entry in the _ln_ methods.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 4, transaction);
	}
	
	private void writeTrackedField(Object value, int index, Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, index + 4, value, transaction);
	}
	
	/**
	 * Both swap helpers offset by the superclass's reported field count rather than a fixed 4. The
	 * write side casts to Data, so only Data values fit.
	 */
	private Object readSwappedField(int index, Transaction transaction)
	{
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwappedField(Object value, int index, Transaction transaction)
	{
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Persistence-layer constructor: it sets only the superclass part, leaving the own fields null
	 * until they are assigned.
	 */
	public GroupJoinEvent(LogConstructorElement element)
	{
		super(element);
	}
	
	public GroupJoinEvent(InstanceConstructorElement element)
	{
		super(element);
	}
	
	static
	{
		EVENT_NAME = UIName.DE("Zur Benutzergruppe hinzugef\u00fcgt");
	}
}
