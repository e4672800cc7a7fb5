/*
 * Permission store for a named user group; it inherits grants from parent group stores and keeps
 * the group name only to return it.
 */
package com.calnolio.user.shared.permission;

import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;

public class UserGroupPermissionStore extends ParentUserGroupsPermissionStoresOwner {
	private final String groupName;
	
	public UserGroupPermissionStore(Map<String, Set<Permission>> permissions, String groupName, UserGroupPermissionStore[] parentStores) {
		super(permissions, parentStores);
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
