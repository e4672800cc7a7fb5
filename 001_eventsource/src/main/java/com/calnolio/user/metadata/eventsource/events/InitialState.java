/*
 * Captures a user's or group's starting permission state as one event holding an ordered list of
 * child events. The static factories read the current roles and permission store and append one
 * child per aspect, and apply replays the children in list order onto a PermissionStorageBuilder.
 * toXML writes each child as an "Event" element, and the XML constructor rebuilds them in the same
 * order. The _ln_ accessors expose childEvents to the persistence layer as field index 4, after
 * the four inherited fields.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.metadata.eventsource.Event;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class InitialState extends AbstractEvent implements DefaultObjectGraphMember {

	public static UIName EVENT_NAME = UIName.DE("Ausgangszustand");

	/**
	 * Ordered child events; the order set by a factory or read from XML is the order in which
	 * apply replays them and toXML writes them.
	 */
	private PersistentList<Event> childEvents;

	private static int firstFieldIndex = 0;
	private static int ownFieldCount = 1;

	/**
	 * Adds four children, each stamped with timestamp as both recorded and effective time:
	 * database access role, user administration role, the store's has-all-permissions flag, and a
	 * LocalPermissionChange that adds every permission from the store's local iterator and removes
	 * none. For example, a store with local permissions {P1, P2} yields added {P1, P2}, removed
	 * {}.
	 */
	public static InitialState createInitialStateForUser(@NotNull IdentifiableView identifiableView,
														 @NotNull UTC timestamp,
														 DatabaseAccessRole databaseAccessRole,
														 UserAdministrationRole userAdministrationRole,
														 @NotNull UserPermissionStore permissionStore) {
		final InitialState result = new InitialState(identifiableView, timestamp);
		result.childEvents.add(new DatabaseAccessRoleChange(identifiableView, timestamp, timestamp, databaseAccessRole));
		result.childEvents.add(new UserAdministrationRoleChange(identifiableView, timestamp, timestamp, userAdministrationRole));
		result.childEvents.add(new HasAllPermissionsChange(identifiableView, timestamp, timestamp, permissionStore.hasAllPermissions()));
		Set<Permission> initialLocalPermissions = IteratorUtil.buildSet(permissionStore.getLocalPermissionsIterator());
		result.childEvents.add(new LocalPermissionChange(identifiableView, timestamp, initialLocalPermissions, Collections.emptySet()));
		return result;
	}

	/**
	 * Groups get a single child, the LocalPermissionChange with all local permissions added; no
	 * role or has-all-permissions events are recorded.
	 */
	public static InitialState createInitialStateForGroup(@NotNull IdentifiableView identifiableView,
														 @NotNull UTC timestamp,
														 @NotNull PermissionStore permissionStore) {
		final InitialState result = new InitialState(identifiableView, timestamp);
		Set<Permission> initialLocalPermissions = IteratorUtil.buildSet(permissionStore.getLocalPermissionsIterator());
		result.childEvents.add(new LocalPermissionChange(identifiableView, timestamp, initialLocalPermissions, Collections.emptySet()));
		return result;
	}

	/**
	 * Uses timestamp for both event time and effective time, and starts with an empty list for the
	 * factories to fill.
	 */
	private InitialState(@NotNull IdentifiableView identifiableView,
	                     @NotNull UTC timestamp) {
		super(identifiableView, timestamp, timestamp);
		childEvents = new PersistentArrayList<>();
	}

	public InitialState(@NotNull LNElement xml) {
		super(xml);


		this.childEvents = new PersistentArrayList<>();
		// Children are read in document order. An element with an eventId attribute is built from
		// that numeric id; one without it takes the legacy path and is built from its class
		// attribute string.
		for (LNElement child : xml.getChildren("Event")) {
			if (!XMLUtil.containsAttribute(child, "eventId")) {
				this.childEvents.add(EventType.legacyCreateEvent(XMLUtil.getString(child, "class"), child));
			} else {
				this.childEvents.add(EventType.createEvent(XMLUtil.getInteger(child, "eventId"), child));
			}
		}

	}

	@Override
	public int getEventId() {
		return EventType.INITIAL_STATE;
	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		// Each child works on the same builder in turn, so each one sees the builder state left by
		// the children before it.
		for (Event childEvent : this.childEvents) {
			childEvent.apply(builder);
		}
	}

	@Override
	public @NotNull LNElement toXML(String elementName) {
		LNElement element = super.toXML(elementName);

		// Children are written under the element name "Event", the name the XML constructor looks
		// for when reading them back.
		for (Event childEvent : this.childEvents) {
			element.addChild(childEvent.toXML("Event"));
		}

		return element;
	}

	@Override
	public @NotNull UIName getEventName() {
		return EVENT_NAME;
	}

	/**
	 * Returns the field itself, so changes made through it alter what apply, toXML and
	 * handleUpdate see.
	 */
	public final PersistentList<Event> getChildEvents() {
		return childEvents;
	}

	@Override
	public void handleUpdate(@NotNull String permissionCategory, @NotNull Function<Boolean, Permission> permissionUpdate) {
		// Forwards the same category and update function to every child, in list order.
		this.childEvents.forEach(event -> event.handleUpdate(permissionCategory, permissionUpdate));
	}

	// Indices below 4 belong to the fields of the superclass.
	@Override
	public Object _ln_getFieldValue(int i) {
		try {
			if (i < 4) {
				return super._ln_getFieldValue(i);
			}
		} catch (IllegalStateException e) {
			// passThrough returns the exception unchanged, so the superclass's
			// IllegalStateException propagates as is.
			throw passThrough(e);
		}
		try {
			// i - 4 maps the absolute index to the own-field slot: i = 4 returns childEvents,
			// while i = 5 falls to default and ends in the "wrong index: 5" exception.
			switch (i - 4) {
				case 0:
					return childEvents;
				default:
					break;
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
	}

	@Override
	public void _ln_setFieldValue(int i, Object value) {
		try {
			if (i < 4) {
				super._ln_setFieldValue(i, value);
				return;
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		try {
			switch (i - 4) {
				case 0:
					// A value that is not a PersistentList raises ClassCastException here, which
					// the IllegalStateException handlers do not catch.
					childEvents = (PersistentList<Event>) value;
					return;
				default:
					break;
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
	}

	@Override
	public int _ln_getFieldCount() {
		// Four inherited fields plus childEvents; this count, the i < 4 split and the single
		// switch case must change together.
		return 5;
	}

	@Override
	public String _ln_getFieldName(int i) {
		try {
			if (i < 4) {
				return super._ln_getFieldName(i);
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		try {
			switch (i - 4) {
				case 0:
					return "childEvents";
				default:
					break;
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		try {
			if (i < 4) {
				return super._ln_isSwappedField(i);
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		try {
			switch (i - 4) {
				case 0:
					return false;
				default:
					break;
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
	}

	/**
	 * Takes an own-field index (0 for childEvents), adds 4 to get the absolute index, and reads
	 * through the transaction's change manager.
	 */
	private Object getTrackedFieldValue(int i, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, i + 4, transaction);
	}

	private void setTrackedFieldValue(Object value, int i, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, i + 4, value, transaction);
	}

	/**
	 * Offsets the own-field index by the superclass's field count instead of the literal 4, and
	 * goes through the transaction's swap data.
	 */
	private Object readSwappedFieldValue(int i, Transaction transaction) {
		return transaction.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwappedFieldValue(Object value, int i, Transaction transaction) {
		transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * childEvents is not assigned here, so it stays null until _ln_setFieldValue(4, ...) sets it.
	 */
	public InitialState(LogConstructorElement element) {
		super(element);
	}

	public InitialState(InstanceConstructorElement element) {
		super(element);
	}

	private static IllegalStateException passThrough(IllegalStateException e) {
		return e;
	}
}
