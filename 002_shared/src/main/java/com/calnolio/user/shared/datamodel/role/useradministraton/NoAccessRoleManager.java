/*
 * Role manager for users without a user-administration role. Every check answers false, and no
 * grantable permission store is offered.
 */
package com.calnolio.user.shared.datamodel.role.useradministraton;

import com.calnolio.permission.GrantablePermissionStore;

import java.util.Optional;

import ln.base_data.permission.Permission;

class NoAccessRoleManager implements UserAdministrationRoleManager {
    public boolean canGrantPermission(Permission permission) {
        return false;
    }

    public boolean canGrantAllPermissions() {
        return false;
    }

    public boolean canObserveUserAndUserGroupsWorkspace() {
        return false;
    }

    public boolean canEditUserAndUserGroupsWorkspace() {
        return false;
    }

    public Optional<GrantablePermissionStore> getGrantablePermissionStore() {
        // Returns an empty Optional rather than null, so callers must check for presence before
        // reading a store.
        return Optional.empty();
    }

    public boolean canChangePasswordsManually() {
        return false;
    }

    public boolean canChangeEmailManually() {
        return false;
    }
}
