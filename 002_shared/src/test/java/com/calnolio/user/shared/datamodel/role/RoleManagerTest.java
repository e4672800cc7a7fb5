/*
 * Builds role managers for each user administration role and each database access role over one
 * permission store. It checks what each role may see, edit and grant. Both helpers pass the same
 * user OID 7 and login name. Only the administration helper passes a grantable store; the database
 * helper passes null.
 */
package com.calnolio.user.shared.datamodel.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRoleManager;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRoleManager;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.junit.jupiter.api.Test;

class RoleManagerTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");

    /**
     * Holds READ and WRITE in the Reports category plus EditAuthenticationOptions; every manager
     * is built over this store.
     */
    private static final PermissionStore STORE = new PermissionStore(Map.of("Reports", Set.of(READ, WRITE),
            "UserPermissions", Set.of(UserPermissions.EditAuthenticationOptions)));

    private static UserAdministrationRoleManager administration(UserAdministrationRole role, GrantablePermissionStore grantable) {
        return role.getRoleManager(7L, "jdoe", STORE, grantable);
    }

    private static DatabaseAccessRoleManager database(DatabaseAccessRole role) {
        return role.getRoleManager(7L, "jdoe", STORE, null);
    }

    @Test
    void userAdministrationRoles() {
        // NO_ACCESS can neither observe nor grant, and its grantable store is empty.
        UserAdministrationRoleManager none = administration(UserAdministrationRole.NO_ACCESS, null);
        assertFalse(none.canObserveUserAndUserGroupsWorkspace());
        assertFalse(none.canGrantPermission(READ));
        assertTrue(none.getGrantablePermissionStore().isEmpty());

        // OBSERVER may look at the users and groups workspace but may not change it or set
        // passwords.
        UserAdministrationRoleManager observer = administration(UserAdministrationRole.OBSERVER, null);
        assertTrue(observer.canObserveUserAndUserGroupsWorkspace());
        assertFalse(observer.canEditUserAndUserGroupsWorkspace());
        assertFalse(observer.canChangePasswordsManually());

        // The administrator's grantable store holds READ only, so READ can be granted but WRITE
        // cannot, nor all permissions.
        UserAdministrationRoleManager administrator = administration(UserAdministrationRole.ADMINISTRATOR,
                new GrantablePermissionStore(Map.of("Reports", Set.of(READ)), false));
        assertTrue(administrator.canEditUserAndUserGroupsWorkspace());
        assertTrue(administrator.canGrantPermission(READ));
        assertFalse(administrator.canGrantPermission(WRITE));
        assertFalse(administrator.canGrantAllPermissions());
        assertTrue(administrator.canChangePasswordsManually());
        // An administrator may set passwords but not email addresses, and may not edit
        // administrative users.
        assertFalse(administrator.canChangeEmailManually());
        assertFalse(administrator.canEditAdministrativeUsers());
        // Without a grantable store an administrator grants nothing, not even READ.
        assertFalse(administration(UserAdministrationRole.ADMINISTRATOR, null).canGrantPermission(READ));

        // MASTER grants every permission although no grantable store was passed, and its grantable
        // store reports all permissions.
        UserAdministrationRoleManager master = administration(UserAdministrationRole.MASTER, null);
        assertTrue(master.canGrantAllPermissions());
        assertTrue(master.canGrantPermission(WRITE));
        assertTrue(master.canEditPasswordSecurity());
        assertTrue(master.canEditAdministrativeUsers());
        assertTrue(master.getGrantablePermissionStore().get().hasAllPermissions());
    }

    @Test
    void databaseAccessRoles() {
        // NO_ACCESS has an empty permission store, so even READ is refused.
        DatabaseAccessRoleManager none = database(DatabaseAccessRole.NO_ACCESS);
        assertFalse(none.hasPermission(READ));
        assertTrue(none.getPermissionStore().isEmpty());

        // An observer holds the store's READ but not its WRITE.
        DatabaseAccessRoleManager observer = database(DatabaseAccessRole.OBSERVER);
        assertTrue(observer.hasPermission(READ));
        assertFalse(observer.hasPermission(WRITE));

        // The report data collector holds WRITE yet is not counted as a user.
        DatabaseAccessRoleManager collector = database(DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR);
        assertTrue(collector.hasPermission(WRITE));
        assertFalse(collector.isUser());

        // An editor holds WRITE, is a user and reports the OID 7 that the helper passed.
        DatabaseAccessRoleManager editor = database(DatabaseAccessRole.EDITOR);
        assertTrue(editor.hasPermission(WRITE));
        assertTrue(editor.isUser());
        assertEquals(7L, editor.getUserObjectID());
        // isAtLeast ranks EDITOR above OBSERVER and not the other way round.
        assertTrue(DatabaseAccessRole.EDITOR.isAtLeast(DatabaseAccessRole.OBSERVER));
        assertFalse(DatabaseAccessRole.OBSERVER.isAtLeast(DatabaseAccessRole.EDITOR));
    }
}
