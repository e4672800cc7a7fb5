/*
 * Records a new user-administration role for a user. apply passes the stored role to
 * PermissionStorageBuilder.setUserAdministrationRole. toXML writes the role's name into the
 * "userAdministrationRole" attribute, and the XML constructor reads it back with valueOf. The _ln_
 * accessors expose the role to the persistence layer as field index 4, after the four inherited
 * fields.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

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

public class UserAdministrationRoleChange extends AbstractEvent implements DefaultObjectGraphMember {

	/**
	 * The only own persistent field; the getter, apply, toXML, getEventDetails and the _ln_
	 * accessors at index 4 all read it.
	 */
	private UserAdministrationRole userAdministrationRole;

	private static int firstFieldIndex = 0;
	private static int ownFieldCount = 1;

	public UserAdministrationRoleChange(@NotNull IdentifiableView identifiableView,
							   @NotNull UTC timestamp,
							   @NotNull UTC timeEffective,
							   UserAdministrationRole userAdministrationRole) {
		super(identifiableView, timestamp, timeEffective);
		this.userAdministrationRole = userAdministrationRole;
	}

	public UserAdministrationRoleChange(@NotNull LNElement xml) {
		super(xml);

		// valueOf needs the exact constant name that toXML writes; an unknown name makes it throw
		// IllegalArgumentException.
		this.userAdministrationRole = UserAdministrationRole.valueOf(XMLUtil.getString(xml, "userAdministrationRole"));
	}

	@Override
	public int getEventId() {
		return EventType.USER_ADMINISTRATION_ROLE_CHANGE;
	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		builder.setUserAdministrationRole(this.userAdministrationRole);
	}

	public UserAdministrationRole getUserAdministrationRole() {
		return userAdministrationRole;
	}

	@Override
	public @NotNull LNElement toXML(String elementName) {
		LNElement result = super.toXML(elementName);

		// Stores the constant's name, the form the XML constructor's valueOf expects.
		result.setAttribute("userAdministrationRole", XMLUtil.toString(userAdministrationRole.name()));

		return result;
	}

	@Override
	public @NotNull UIName getEventName() {
		return UIName.DE("Änderung der Benutzerrolle für den Zugriff auf die Benutzerverwaltung");
	}

	@Override
	public @NotNull UIText getEventDetails() {
		// The detail text is the role's own name, taken from getNameForRole.
		return userAdministrationRole.getNameForRole();
	}

	// Indices below 4 belong to the fields of the superclass.
	@Override
	public Object _ln_getFieldValue(int i) {
		try {
			if (i < 4) {
				return super._ln_getFieldValue(i);
			}
		} catch (IllegalStateException e) {
			throw passThrough(e);
		}
		try {
			// i - 4 selects the own field: i = 4 returns userAdministrationRole, and i = 5 reaches
			// default and throws "wrong index: 5".
			switch (i - 4) {
				case 0:
					return userAdministrationRole;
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
					// A value that is not a UserAdministrationRole raises ClassCastException,
					// which the IllegalStateException handlers do not catch.
					userAdministrationRole = (UserAdministrationRole) value;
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
		// Four inherited fields plus userAdministrationRole; keep this in step with the i < 4
		// split and the switch cases.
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
					return "userAdministrationRole";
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
					// The role is reported as never swapped.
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
	 * Adds 4 to the own-field index to get the absolute index used by the transaction's change
	 * manager.
	 */
	private Object getTrackedFieldValue(int i, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, i + 4, transaction);
	}

	private void setTrackedFieldValue(Object value, int i, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, i + 4, value, transaction);
	}

	/**
	 * Here the offset comes from the superclass's field count rather than the literal 4.
	 */
	private Object readSwappedFieldValue(int i, Transaction transaction) {
		return transaction.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwappedFieldValue(Object value, int i, Transaction transaction) {
		transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Leaves userAdministrationRole unassigned, so it is null until _ln_setFieldValue(4, ...) sets
	 * it.
	 */
	public UserAdministrationRoleChange(LogConstructorElement element) {
		super(element);
	}

	public UserAdministrationRoleChange(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Returns e unchanged, so each catch block rethrows the original exception.
	 */
	private static IllegalStateException passThrough(IllegalStateException e) {
		return e;
	}
}
