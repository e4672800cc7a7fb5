// Stand-in for the maker's com.calnolio.permission.UserSecurityManager: a user session's rights, answered by the
// user's two role managers.
package com.calnolio.permission;

import java.util.Optional;

import ln.base_data.permission.Permission;

public class UserSecurityManager extends SecurityManager {
    private final DatabaseSecurityManager database;
    private final PermissionSecurityManager administration;
    private final boolean serverAdministrator;

    UserSecurityManager(DatabaseSecurityManager database, PermissionSecurityManager administration,
            boolean serverAdministrator) {
        this.database = database;
        this.administration = administration;
        this.serverAdministrator = serverAdministrator;
    }

    /**
     * @return true for the server administrator's session and for a session of no user (object ID 0, such as the
     * master session the server acts in), which no user object stands behind
     */
    public boolean isServerAdministrator() {
        return serverAdministrator || getUserObjectID() <= 0;
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return database.hasPermission(permission);
    }

    @Override
    public Optional<PermissionStore> getPermissionStore() {
        return database.getPermissionStore();
    }

    @Override
    public String getUserName() {
        return database.getUserName();
    }

    @Override
    public long getUserObjectID() {
        return database.getUserObjectID();
    }

    @Override
    public boolean isUser() {
        return database.isUser();
    }

    @Override
    public boolean canGrantPermission(Permission permission) {
        return administration.canGrantPermission(permission);
    }

    @Override
    public boolean canGrantAllPermissions() {
        return administration.canGrantAllPermissions();
    }

    @Override
    public boolean canObserveUserAndUserGroupsWorkspace() {
        return administration.canObserveUserAndUserGroupsWorkspace();
    }

    @Override
    public boolean canEditUserAndUserGroupsWorkspace() {
        return administration.canEditUserAndUserGroupsWorkspace();
    }

    @Override
    public Optional<GrantablePermissionStore> getGrantablePermissionStore() {
        return administration.getGrantablePermissionStore();
    }

    @Override
    public boolean canChangePasswordsManually() {
        return administration.canChangePasswordsManually();
    }

    @Override
    public boolean canChangeEmailManually() {
        return administration.canChangeEmailManually();
    }

    @Override
    public boolean canEditPasswordSecurity() {
        return administration.canEditPasswordSecurity();
    }

    @Override
    public boolean canEditAdministrativeUsers() {
        return administration.canEditAdministrativeUsers();
    }
}
