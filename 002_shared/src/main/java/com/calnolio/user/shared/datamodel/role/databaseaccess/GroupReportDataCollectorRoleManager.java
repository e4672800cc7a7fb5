/*
 * Manager for GROUP_REPORT_DATA_COLLECTOR. It answers every permission check, including writes,
 * from the held store and exposes that store and the user's ID and name. Unlike the editor,
 * observer and no-access managers, it does not override isUser.
 */
package com.calnolio.user.shared.datamodel.role.databaseaccess;

import com.calnolio.permission.PermissionStore;

import java.util.Optional;

import ln.base_data.permission.Permission;

class GroupReportDataCollectorRoleManager implements DatabaseAccessRoleManager {

  private final long objectID;
  private final String userName;
  private final PermissionStore permissionStore;

  GroupReportDataCollectorRoleManager(final long objectID, final String userName,
      final PermissionStore permissionStore) {
    this.objectID = objectID;
    this.userName = userName;
    this.permissionStore = permissionStore;
  }

  @Override
  public boolean hasPermission(final Permission permission) {
    // No write filter here, so what this role may change is decided entirely by the store's
    // contents.
    return this.permissionStore.grantsPermission(permission);
  }

  @Override
  public Optional<PermissionStore> getPermissionStore() {
    return Optional.of(this.permissionStore);
  }

  @Override
  public String getUserName() {
    return this.userName;
  }

  @Override
  public long getUserObjectID() {
    return this.objectID;
  }

}
