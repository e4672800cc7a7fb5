/*
 * Declares the persisted contract for permission events: each carries an id, a responsible user, a
 * creation time and an effective time, applies its change to a PermissionStorageBuilder, and can
 * write itself to XML under a tag the caller chooses. The constants name the XML attributes and
 * tags of that form.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.function.Function;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public interface Event
{
	/**
	 * Attribute names for the read-only flag and the two roles.
	 */
	String
		LEGACY_XML_READ_ONLY_KEY				= "readOnly",
		XML_DATABASE_ACCESS_ROLE				= "databaseAccessRole",
		XML_USER_ADMINISTRATION_ROLE			= "userAdministrationRole";
	@Deprecated
	String
		XML_EVENT_CLASS							= "eventClass";
	String
		XML_EVENT_ID							= "eventId",
		XML_RESPONSIBLE_USER_OID_KEY			= "responsibleUserOID",
		XML_RESPONSIBLE_USER_NAME_KEY			= "responsibleUserName",
		XML_CREATED_AT_KEY						= "occurredAt",
		XML_IN_EFFECT_KEY						= "inEffect",
		XML_USER_GROUP_OID_KEY					= "userGroupOID",
		XML_USER_GROUP_OLD_NAME_KEY				= "oldUserGroupName",
		XML_USER_GROUP_NAME_KEY					= "userGroupName",
		XML_PERMISSION_KEY						= "permission",
		XML_ADDED_PERMISSION_KEY				= "addedPermission",
		XML_REMOVED_PERMISSION_KEY				= "removedPermission";
	@Deprecated
	String
		XML_CHILD_CLASS_KEY						= "class";
	String
		XML_HAS_ALL_PERMISSIONS_KEY				= "hasAllPermissions",
		XML_USER_PATH_KEY						= "userPath",
		XML_CHILD_TAG							= "Event",
		XML_PERMISSION_TAG						= "Permission";

	int getEventId();

	/**
	 * Implementations record their effect on the builder passed in rather than returning a result.
	 */
	void apply(@NotNull PermissionStorageBuilder builder);

	@NotNull IdentifiableView getResponsibleUser();
	@NotNull UTC getCreatedAt();
	@NotNull UTC getInEffect();

	@NotNull
	LNElement toXML(String tagName);


	@NotNull UIName getEventName();

	/**
	 * Unless overridden, the details are a single dash.
	 */
	default @NotNull
	UIText getEventDetails() { return UIText.DE("-"); };

	/**
	 * Does nothing unless an implementation overrides it.
	 */
	default void handleUpdate(@NotNull String permissionCategory, @NotNull Function<Boolean, Permission> permissionUpdate) { }
}
