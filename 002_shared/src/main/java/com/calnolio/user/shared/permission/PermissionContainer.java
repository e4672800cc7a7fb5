/*
 * Defines a yes-or-no membership test for permissions, with one factory form that accepts
 * everything and one backed by a fixed collection.
 */
package com.calnolio.user.shared.permission;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import ln.base_data.permission.Permission;

public interface PermissionContainer extends Serializable {
	static PermissionContainer createContainerWithAllPermissions() {
		return new PermissionContainer() {
			@Override
			public boolean containsPermission(Permission permission) {
				return true;
			}
			
			@Override
			public boolean containsAllPermissions() {
				return true;
			}
		};
	}
	
	static PermissionContainer createWithPermission(Collection<Permission> containedPermissions) {
		// This is a read-only view, so later changes made through the caller's original collection
		// still show here.
		Collection<Permission> unmodifiableContainedPermissions = Collections.unmodifiableCollection(containedPermissions);
		return new PermissionContainer() {
			@Override
			public boolean containsPermission(Permission permission) {
				return unmodifiableContainedPermissions.contains(permission);
			}
			
			@Override
			public boolean containsAllPermissions() {
				// Reports false even if the collection happens to hold every permission; only the
				// all-permissions container reports true.
				return false;
			}
		};
	}
	
	boolean containsPermission(Permission permission);
	
	boolean containsAllPermissions();
}
