/*
 * Builds a group's PermissionData as a single UserGroupPermissionStore. The top store has an empty
 * name and holds the group's own permissions grouped by category, with one child store per joined
 * group. The role and administrator setters throw UnsupportedOperationException, so feeding role
 * or admin events into a group builder fails.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

/**
 * Wir machen uns die interne Struktur von UserGroups zu Nutze und speichern alle beerbten Rechte
 * als Kinder ab. Die Rechte selbst werden als Map abgelegt.
 */
public class UserGroupPermissionStorageBuilder extends PermissionStorageBuilder {

    public UserGroupPermissionStorageBuilder() {
        super();
    }

    @Override
    public void setDatabaseAccessRole(DatabaseAccessRole role) {
        throw new UnsupportedOperationException("User group permission storage builder cannot handle database role changes!");
    }

    @Override
    public void setUserAdministrationRole(UserAdministrationRole role) {
        throw new UnsupportedOperationException("User group permission storage builder cannot handle user admin role changes!");
    }

    @Override
    public void setAdministrator(boolean isAdmin) {
        throw new UnsupportedOperationException("User group permission storage builder cannot handle administrator flag changes!");
    }

    @Override
    public PermissionData build() {
        UserGroupPermissionStore store = new UserGroupPermissionStore(buildPermissionMap(getUserPermissions()), "",
                getUserGroupPermissionStores().toArray(new UserGroupPermissionStore[0]));
        // For groups the second PermissionData argument is always null.
        return new PermissionData(store, null);
    }

}
