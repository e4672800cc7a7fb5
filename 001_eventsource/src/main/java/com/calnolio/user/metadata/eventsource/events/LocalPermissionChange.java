/*
 * Records which local permissions were added and which were removed for a user or group. The two
 * sets are held by AbstractPermissionChange, and apply hands both to
 * PermissionStorageBuilder.changeLocalPermissions in one call. The constructors only forward to
 * the superclass, and the class declares an own-field count of 0.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder;

import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class LocalPermissionChange extends AbstractPermissionChange implements DefaultObjectGraphMember {

	public static UIName EVENT_NAME = UIName.DE("Änderungen an Berechtigungen");

	private static int ownFieldCount = 0;

	public LocalPermissionChange(@NotNull IdentifiableView identifiableView,
								 @NotNull UTC timestamp,
								 @NotNull Set<Permission> addedLocalPermissions,
								 Set<Permission> removedLocalPermissions) {
		// The single timestamp is passed as both the event time and the effective time.
		super(identifiableView, timestamp, timestamp, addedLocalPermissions, removedLocalPermissions);
	}

	public LocalPermissionChange(@NotNull LNElement xml) {
		super(xml);
	}

	@Override
	public int getEventId() {
		return EventType.LOCAL_PERMISSION_CHANGE;
	}

	@Override
	public @NotNull UIName getEventName() {
		return EVENT_NAME;
	}

	@Override
	public void apply(@NotNull PermissionStorageBuilder builder) {
		builder.changeLocalPermissions(getAddedPermissions(), getRemovedPermissions());
	}

	public LocalPermissionChange(LogConstructorElement element) {
		super(element);
	}

	public LocalPermissionChange(InstanceConstructorElement element) {
		super(element);
	}
}
