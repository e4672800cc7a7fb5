/*
 * Grants the administrator role its user-administration rights. The user and user-group workspace
 * may always be observed and edited. Granting permissions is delegated to a grantable permission
 * store, and manual password or email changes to the ordinary permission store; both stores are
 * supplied at construction.
 */
package com.calnolio.user.shared.datamodel.role.useradministraton;

import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.Collections;
import java.util.Optional;

import ln.base_data.permission.Permission;

class AdministratorRoleManager implements UserAdministrationRoleManager {

    private PermissionStore permissionStore;

    private GrantablePermissionStore grantablePermissionStore;

    AdministratorRoleManager(PermissionStore permissionStore, GrantablePermissionStore grantablePermissionStore) {
        this.permissionStore = permissionStore;
        this.grantablePermissionStore = grantablePermissionStore;

        // A null grantable store is replaced by one built from an empty map with the flag false.
        // The grant checks therefore never dereference null, and getGrantablePermissionStore never
        // returns an empty Optional for this role.
        if (grantablePermissionStore == null) {
            this.grantablePermissionStore = new GrantablePermissionStore(Collections.emptyMap(), false);
        }
    }

    public boolean canGrantPermission(Permission permission) {
        return grantablePermissionStore.grantsPermission(permission);
    }

    public boolean canGrantAllPermissions() {
        return grantablePermissionStore.hasAllPermissions();
    }

    public boolean canObserveUserAndUserGroupsWorkspace() {
        return true;
    }

    public boolean canEditUserAndUserGroupsWorkspace() {
        return true;
    }

    public Optional<GrantablePermissionStore> getGrantablePermissionStore() {
        return Optional.of(grantablePermissionStore);
    }

    public boolean canChangePasswordsManually() {
        // Both manual-change checks read permissionStore, which the constructor stores as given
        // without a substitute, so it must be non-null when these methods are called.
        return permissionStore.grantsPermission(UserPermissions.EditAuthenticationOptions);
    }

    public boolean canChangeEmailManually() {
        return permissionStore.grantsPermission(UserPermissions.EditEmailPermission);
    }
}
