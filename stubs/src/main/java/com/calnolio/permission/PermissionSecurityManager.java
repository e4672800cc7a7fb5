// Stand-in for the maker's com.calnolio.permission.PermissionSecurityManager: what a session may do in the user
// administration.
package com.calnolio.permission;

import java.util.Optional;

import ln.base_data.permission.Permission;

public interface PermissionSecurityManager {

    boolean canGrantPermission(Permission permission);

    boolean canGrantAllPermissions();

    boolean canObserveUserAndUserGroupsWorkspace();

    boolean canEditUserAndUserGroupsWorkspace();

    Optional<GrantablePermissionStore> getGrantablePermissionStore();

    boolean canChangePasswordsManually();

    boolean canChangeEmailManually();

    default boolean canEditPasswordSecurity() {
        return false;
    }

    default boolean canEditAdministrativeUsers() {
        return false;
    }
}
