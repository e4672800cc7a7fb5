// Stand-in for the maker's com.calnolio.permission.DatabaseSecurityManager: what a session may do in the database.
package com.calnolio.permission;

import java.util.Optional;

import ln.base_data.permission.Permission;

public interface DatabaseSecurityManager {

    boolean hasPermission(Permission permission);

    Optional<PermissionStore> getPermissionStore();

    String getUserName();

    long getUserObjectID();

    default boolean isUser() {
        return false;
    }
}
