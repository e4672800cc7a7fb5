// Stand-in for the maker's com.calnolio.permission.SecurityManager: the acting session's rights; the host sets it.
package com.calnolio.permission;

public abstract class SecurityManager implements DatabaseSecurityManager, PermissionSecurityManager {
    private static SecurityManager current;

    public static SecurityManager current() {
        return current;
    }

    public static void setCurrent(SecurityManager securityManager) {
        current = securityManager;
    }

    public static UserSecurityManager createUserSecurityManager(DatabaseSecurityManager databaseSecurityManager,
            PermissionSecurityManager permissionSecurityManager, boolean serverAdministrator) {
        return new UserSecurityManager(databaseSecurityManager, permissionSecurityManager, serverAdministrator);
    }
}
