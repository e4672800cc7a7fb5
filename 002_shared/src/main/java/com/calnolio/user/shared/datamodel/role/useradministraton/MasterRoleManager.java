/*
 * Role manager for the master role, which answers every user-administration check with true. That
 * includes canEditPasswordSecurity and canEditAdministrativeUsers, which none of the other role
 * managers in this package declare.
 */
package com.calnolio.user.shared.datamodel.role.useradministraton;

import com.calnolio.permission.GrantablePermissionStore;

import java.util.Collections;
import java.util.Optional;

import ln.base_data.permission.Permission;

class MasterRoleManager implements UserAdministrationRoleManager {
    public boolean canGrantPermission(Permission permission) {
        return true;
    }

    public boolean canGrantAllPermissions() {
        return true;
    }

    public boolean canObserveUserAndUserGroupsWorkspace() {
        return true;
    }

    public boolean canEditUserAndUserGroupsWorkspace() {
        return true;
    }

    public boolean canEditPasswordSecurity() {
        return true;
    }

    public boolean canEditAdministrativeUsers() {
        return true;
    }

    public Optional<GrantablePermissionStore> getGrantablePermissionStore() {
        // Each call builds a fresh grantable store from an empty map with the flag true.
        // canGrantAllPermissions answers true without consulting that store.
        return Optional.of(new GrantablePermissionStore(Collections.emptyMap(), true));
    }

    public boolean canChangePasswordsManually() {
        return true;
    }

    public boolean canChangeEmailManually() {
        return true;
    }
}
