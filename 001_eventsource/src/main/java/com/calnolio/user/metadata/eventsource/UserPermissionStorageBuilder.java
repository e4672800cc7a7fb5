/*
 * Collects a user's database access role, administration role and administrator flag, then
 * combines them with the permissions and group stores gathered by the superclass into one
 * PermissionData. build reads the current settings and can be called again after further setter
 * calls.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Map;

public class UserPermissionStorageBuilder extends PermissionStorageBuilder
{
    /**
     * Stays EDITOR unless a caller sets another role.
     */
    private DatabaseAccessRole databaseAccessRole = DatabaseAccessRole.EDITOR;
    /**
     * Stays null unless set, and is passed to PermissionData unchanged.
     */
    private UserAdministrationRole userAdministrationRole = null;
    private boolean administrator;

    @Override
    public void setDatabaseAccessRole(DatabaseAccessRole databaseAccessRole)
    {
        this.databaseAccessRole = databaseAccessRole;
    }

    @Override
    public void setUserAdministrationRole(UserAdministrationRole userAdministrationRole)
    {
        this.userAdministrationRole = userAdministrationRole;
    }

    @Override
    public void setAdministrator(boolean administrator)
    {
        this.administrator = administrator;
    }

    @Override
    public PermissionData build()
    {
        // Raw Map built by the superclass from the user's own permissions.
        Map permissionMap = this.buildPermissionMap(this.getUserPermissions());

        final ArrayList<UserGroupPermissionStore> userGroupPermissionStores = this.getUserGroupPermissionStores();

        // Group stores are copied into an array in list order; an empty list gives an empty array.
        UserPermissionStore userPermissionStore = new UserPermissionStore(permissionMap, this.databaseAccessRole, this.administrator,
                userGroupPermissionStores.toArray(new UserGroupPermissionStore[0]));

        return new PermissionData(userPermissionStore, this.userAdministrationRole);
    }
}
