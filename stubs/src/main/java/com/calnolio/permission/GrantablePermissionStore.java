// Stand-in for the maker's com.calnolio.permission.GrantablePermissionStore: the permissions an administrator may grant.
package com.calnolio.permission;

import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public class GrantablePermissionStore extends PermissionStore {
    private final boolean allPermissions;

    public GrantablePermissionStore(Map<String, Set<Permission>> permissions, boolean allPermissions) {
        super(permissions);
        this.allPermissions = allPermissions;
    }

    public boolean hasAllPermissions() {
        return allPermissions;
    }

    @Override
    public boolean grantsPermission(@NotNull Permission permission) {
        return allPermissions || super.grantsPermission(permission);
    }
}
