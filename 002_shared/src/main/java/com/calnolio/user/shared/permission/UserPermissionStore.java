/*
 * Holds one user's permissions by combining a local map and parent group stores with a database
 * access role, a read-only-database flag and an all-permissions flag. Every grant check goes
 * through grantsPermissionInternal. There, the authentication-options and email permissions skip
 * the role rules. All other permissions are filtered by role, observer status and read-only
 * database before the flag or stored grants decide. Changing the role or turning on the flag
 * rewrites the local map, so the order of setter calls matters.
 */
package com.calnolio.user.shared.permission;

import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public class UserPermissionStore extends ParentUserGroupsPermissionStoresOwner {
	private DatabaseAccessRole databaseAccessRole;
	private boolean readOnlyDatabase;
	private boolean hasAllPermissions;
	
	public static UserPermissionStore createAdministratorPermissionStore() {
		// Uses an empty map, the EDITOR role, the all-permissions flag and no parents; the
		// delegated constructor sets readOnlyDatabase to false.
		return new UserPermissionStore(new HashMap<>(), DatabaseAccessRole.EDITOR, true, new UserGroupPermissionStore[0]);
	}
	
	public UserPermissionStore(Map<String, Set<Permission>> permissions, @NotNull DatabaseAccessRole databaseAccessRole, boolean hasAllPermissions, @NotNull UserGroupPermissionStore[] parentStores) {
		this(permissions, databaseAccessRole, false, hasAllPermissions, parentStores);
	}
	
	public UserPermissionStore(Map<String, Set<Permission>> permissions, DatabaseAccessRole databaseAccessRole, boolean readOnlyDatabase, boolean hasAllPermissions, @NotNull UserGroupPermissionStore[] parentStores) {
		super(permissions, parentStores);
		this.databaseAccessRole = databaseAccessRole;
		this.readOnlyDatabase = readOnlyDatabase;
		// Goes through the setter so that passing true clears the map at construction, except for
		// the two account permissions.
		setHasAllPermissions(hasAllPermissions);
	}
	
	public boolean isObserverUserOrReadOnlyDatabase() {
		return isObserver() || readOnlyDatabase;
	}
	
	public boolean isObserver() {
		return databaseAccessRole.isDatabaseObserver() || databaseAccessRole == DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR;
	}
	
	public DatabaseAccessRole getDatabaseAccessRole() {
		return databaseAccessRole;
	}
	
	public void setDatabaseAccessRole(DatabaseAccessRole databaseAccessRole) {
		// Setting the same role again does nothing. A role that rejects write permissions triggers
		// the inherited convertAllToReadPermissions, and a role with no role clears the
		// all-permissions flag.
		if(this.databaseAccessRole != databaseAccessRole) {
			this.databaseAccessRole = databaseAccessRole;
			if(!this.databaseAccessRole.acceptWritePermissions()) {
				convertAllToReadPermissions();
			}
			if(!databaseAccessRole.hasRole()) {
				setHasAllPermissions(false);
			}
		}
	}
	
	public boolean hasAllPermissions() {
		return hasAllPermissions;
	}
	
	public void setHasAllPermissions(boolean hasAllPermissions) {
		this.hasAllPermissions = hasAllPermissions;
		
		if(this.hasAllPermissions) {
			// Both checks run before the map is wiped. Because grantsPermission also consults
			// parent groups, a right inherited from a group ends up copied into the local map.
			boolean editAuthenticationOptionsPermission = grantsPermission(UserPermissions.EditAuthenticationOptions);
			boolean editEmailPermission = grantsPermission(UserPermissions.EditEmailPermission);
			
			removeAllPermissions();
			// The flag is already true here, so addPermission lets only these two permissions
			// through.
			if(editAuthenticationOptionsPermission) {
				addPermission(UserPermissions.EditAuthenticationOptions);
			}
			if(editEmailPermission) {
				addPermission(UserPermissions.EditEmailPermission);
			}
		}
	}
	
	@Override
	public void addPermission(Permission permission) {
		// The two account permissions are always stored, whatever the role or flag.
		if(permission.equals(UserPermissions.EditAuthenticationOptions)) {
			super.addPermission(permission);
		}
		else if(permission.equals(UserPermissions.EditEmailPermission)) {
			super.addPermission(permission);
		}
		else {
			// Write permissions are silently dropped for observers or a read-only database. While
			// the flag is set, nothing else is stored, because the flag already grants it.
			if(isObserverUserOrReadOnlyDatabase() && permission.isWritePermission()) {
				return;
			}
			if(hasAllPermissions) {
				return;
			}
			
			super.addPermission(permission);
		}
	}
	
	@Override
	public UserGroupPermissionStore[] getParentUserGroupPermissionStoresWhichGrantsPermission(final Permission permission) {
		// Matches the filters in grantsPermissionInternal, so a blocked write permission reports
		// no granting parents even if a parent grants it.
		if(isObserver() && permission.isWritePermission()) {
			return new UserGroupPermissionStore[0];
		}
		else if(readOnlyDatabase && permission.isWritePermission() && !permission.isAddedOnReadOnlyDatabase()) {
			return new UserGroupPermissionStore[0];
		}
		else {
			return super.getParentUserGroupPermissionStoresWhichGrantsPermission(permission);
		}
	}
	
	@Override
	public boolean grantsPermissionDirectly(@NotNull final Permission permission) {
		return grantsPermissionInternal(permission, false);
	}
	
	@Override
	public boolean grantsPermission(@NotNull final Permission permission) {
		return grantsPermissionInternal(permission, true);
	}
	
	@Override
	public boolean isEditable(@NotNull Permission permission) {
		if(isObserverUserOrReadOnlyDatabase() && permission.isWritePermission()) {
			return false;
		}
		// A user holding every permission through the flag cannot toggle single permissions.
		if(hasAllPermissions) {
			return false;
		}
	
		return super.isEditable(permission);
	}
	
	private boolean grantsPermissionInternal(@NotNull final Permission permission, boolean considerUserGroups) {
		if(permission.equals(UserPermissions.EditAuthenticationOptions)) {
			// The account permissions skip the role, observer and read-only filters and the flag;
			// considerUserGroups decides whether parents count.
			return super.grantsPermissionDirectly(permission) || (considerUserGroups && grantsPermissionFromParentStores(permission));
		}
		else if(permission.equals(UserPermissions.EditEmailPermission)) {
			return super.grantsPermissionDirectly(permission) || (considerUserGroups && grantsPermissionFromParentStores(permission));
		}
		else {
			// Without a role, only permissions in the "LoginPermissions" category can pass. Any
			// other permission is refused even when the flag is set.
			if(!(databaseAccessRole.hasRole() || permission.getPermissionCategory().equals("LoginPermissions"))) {
				return false;
			}
			if(isObserver() && permission.isWritePermission()) {
				return false;
			}
			// For example, on a read-only database a write permission not marked
			// isAddedOnReadOnlyDatabase is refused before the flag is checked.
			if(readOnlyDatabase && permission.isWritePermission() && !permission.isAddedOnReadOnlyDatabase()) {
				return false;
			}
			if(hasAllPermissions) {
				return true;
			}
			
			// super.grantsPermissionDirectly reaches the base local check, not this class's
			// override. grantsPermissionDirectly passes false, so parents are ignored.
			return super.grantsPermissionDirectly(permission) || (considerUserGroups && grantsPermissionFromParentStores(permission));
		}
	}
}
