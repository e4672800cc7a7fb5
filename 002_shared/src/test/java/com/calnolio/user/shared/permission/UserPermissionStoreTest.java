/*
 * Checks how a UserPermissionStore decides what it grants: by database access role, by a read-only
 * database, by the all-permissions flag, and through the stores of parent groups.
 */
package com.calnolio.user.shared.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_util.IteratorUtil;

import org.junit.jupiter.api.Test;

class UserPermissionStoreTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");
    /**
     * The extra true flag marks a write permission that is still granted in a read-only database,
     * as the first test shows.
     */
    private static final Permission WRITE_ON_READ_ONLY = Permission.createPermission(true, "Comment", "Reports", true);

    /**
     * Groups the permissions by category into mutable sets; with no arguments it returns an empty
     * map.
     */
    private static Map<String, Set<Permission>> map(Permission... permissions) {
        Map<String, Set<Permission>> map = new HashMap<>();
        for (Permission permission : permissions) {
            map.computeIfAbsent(permission.getPermissionCategory(), c -> new HashSet<>()).add(permission);
        }
        return map;
    }

    /**
     * Builds a store without parent groups; the fourth argument is false in every store built
     * here.
     */
    private static UserPermissionStore store(DatabaseAccessRole role, boolean readOnlyDatabase, Permission... permissions) {
        return new UserPermissionStore(map(permissions), role, readOnlyDatabase, false, new UserGroupPermissionStore[0]);
    }

    @Test
    void anObserverAndAReadOnlyDatabaseRefuseWritePermissions() {
        UserPermissionStore editor = store(DatabaseAccessRole.EDITOR, false, READ, WRITE);
        assertTrue(editor.grantsPermission(WRITE));

        // An observer holds WRITE but is refused it, and the report data collector is refused
        // WRITE as well.
        UserPermissionStore observer = store(DatabaseAccessRole.OBSERVER, false, READ, WRITE);
        assertTrue(observer.grantsPermission(READ));
        assertFalse(observer.grantsPermission(WRITE));
        assertFalse(store(DatabaseAccessRole.GROUP_REPORT_DATA_COLLECTOR, false, WRITE).grantsPermission(WRITE));

        // In a read-only database an editor is refused WRITE but keeps READ and the permission
        // flagged for read-only use.
        UserPermissionStore readOnly = store(DatabaseAccessRole.EDITOR, true, READ, WRITE, WRITE_ON_READ_ONLY);
        assertTrue(readOnly.grantsPermission(READ));
        assertFalse(readOnly.grantsPermission(WRITE));
        assertTrue(readOnly.grantsPermission(WRITE_ON_READ_ONLY));
    }

    @Test
    void withoutADatabaseRoleOnlyLoginPermissionsAreGranted() {
        Permission login = UserPermissions.LoginPermissions.LoginRichClientPermission;
        // With NO_ACCESS only the login permission is granted, and READ is held but refused.
        UserPermissionStore noRole = store(DatabaseAccessRole.NO_ACCESS, false, READ, login);
        assertTrue(noRole.grantsPermission(login));
        assertFalse(noRole.grantsPermission(READ));
    }

    @Test
    void allPermissionsKeepOnlyTheTwoSpecialOnes() {
        // The four-argument form with true holds all permissions. Its local permissions shrink to
        // the two special ones, WRITE is granted without being listed, and adding READ does not
        // store it locally.
        UserPermissionStore store = new UserPermissionStore(map(READ, UserPermissions.EditAuthenticationOptions,
                UserPermissions.EditEmailPermission), DatabaseAccessRole.EDITOR, true, new UserGroupPermissionStore[0]);
        assertEquals(Set.of(UserPermissions.EditAuthenticationOptions, UserPermissions.EditEmailPermission),
                IteratorUtil.buildSet(store.getLocalPermissionsIterator()));
        assertTrue(store.grantsPermission(WRITE));
        store.addPermission(READ);
        assertFalse(IteratorUtil.buildSet(store.getLocalPermissionsIterator()).contains(READ));
    }

    @Test
    void aParentGroupStoreGrants() {
        // The parent group store holds WRITE, while the user's own map is empty.
        UserGroupPermissionStore parent = new UserGroupPermissionStore(map(WRITE), "Editors", new UserGroupPermissionStore[0]);
        UserPermissionStore user = new UserPermissionStore(map(), DatabaseAccessRole.EDITOR, false,
                new UserGroupPermissionStore[]{parent});
        assertTrue(user.grantsPermission(WRITE));
        // WRITE comes only through the parent, so the store grants it but not directly, and
        // exactly one parent is named as granting it.
        assertFalse(user.grantsPermissionDirectly(WRITE));
        assertEquals(1, user.getParentUserGroupPermissionStoresWhichGrantsPermission(WRITE).length);
        // A store without parents returns an empty array, not null.
        assertEquals(0, store(DatabaseAccessRole.OBSERVER, false).getParentUserGroupPermissionStoresWhichGrantsPermission(WRITE).length);
    }
}
