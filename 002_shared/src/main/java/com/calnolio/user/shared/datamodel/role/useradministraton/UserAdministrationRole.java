/*
 * Enumerates the four user-administration roles, each carrying a display name and acting as a
 * factory for its role manager. Each constant overrides getRoleManager to build the matching
 * manager. Only ADMINISTRATOR uses the permission stores passed in; the other constants ignore
 * every argument. getRolesToShow filters the roles offered according to the current security
 * manager, and the predicate methods classify roles for icons and checks.
 */
package com.calnolio.user.shared.datamodel.role.useradministraton;

import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.RoleManagerFactory;

import ln.base_data.i18n.UIText;

/**
 * Roles a user can hold in the user administration.
 */
public enum UserAdministrationRole implements RoleManagerFactory<UserAdministrationRole, UserAdministrationRoleManager> {
    NO_ACCESS(UIText.DE("Keine Rolle")) {
        @Override
        public UserAdministrationRoleManager getRoleManager(long objectID, String name, PermissionStore permissionStore,
                GrantablePermissionStore grantablePermissionStore) {
            return new NoAccessRoleManager();
        }
    },
    OBSERVER(UIText.DE("Beobachter")) {
        @Override
        public UserAdministrationRoleManager getRoleManager(long objectID, String name, PermissionStore permissionStore,
                GrantablePermissionStore grantablePermissionStore) {
            return new ObserverRoleManager();
        }
    },
    ADMINISTRATOR(UIText.DE("Administrator")) {
        @Override
        public UserAdministrationRoleManager getRoleManager(long objectID, String name, PermissionStore permissionStore,
                GrantablePermissionStore grantablePermissionStore) {
            // Only this manager depends on the passed stores; a null grantable store is replaced
            // inside its constructor.
            return new AdministratorRoleManager(permissionStore, grantablePermissionStore);
        }
    },
    MASTER(UIText.DE("Master")) {
        @Override
        public UserAdministrationRoleManager getRoleManager(long objectID, String name, PermissionStore permissionStore,
                GrantablePermissionStore grantablePermissionStore) {
            return new MasterRoleManager();
        }
    };

    public static final UIText DOMAIN_NAME = UIText.DE("Administration");

    private final UIText name;

    UserAdministrationRole(UIText name) {
        this.name = name;
    }

    /**
     * NO_ACCESS is never offered. A current user who may edit administrative users sees OBSERVER,
     * ADMINISTRATOR and MASTER; anyone else sees only OBSERVER. A new array is built on every
     * call, so callers may modify it.
     */
    public static UserAdministrationRole[] getRolesToShow() {
        if (com.calnolio.permission.SecurityManager.current().canEditAdministrativeUsers()) {
            return new UserAdministrationRole[] {OBSERVER, ADMINISTRATOR, MASTER};
        } else {
            return new UserAdministrationRole[] {OBSERVER};
        }
    }

    @Override
    public UIText getNameForRole() {
        return name;
    }

    @Override
    public UIText getVerboseNameForRole() {
        // Binds %1 to this role's name and %2 to DOMAIN_NAME, so ADMINISTRATOR yields
        // Administrator (Administration).
        return UIText.textGlobal("%1 (%2)").param("%1", getNameForRole()).param("%2", DOMAIN_NAME).build();
    }

    public boolean isAdministrator() {
        return this == ADMINISTRATOR;
    }

    public boolean isMaster() {
        return this == MASTER;
    }

    /**
     * True only for ADMINISTRATOR and MASTER; SessionUser.createSymbol relies on this to choose
     * between role icons and database-access icons.
     */
    public boolean isAdministrativeUser() {
        return isAdministrator() || isMaster();
    }

    @Override
    public boolean hasRole() {
        // Every constant except NO_ACCESS counts as holding a role, OBSERVER included.
        return this != NO_ACCESS;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
