/*
 * Read-only manager for OBSERVER. Write permissions are refused before the store is consulted, and
 * all other permissions are delegated to the held permission store.
 */
package com.calnolio.user.shared.datamodel.role.databaseaccess;

import com.calnolio.permission.PermissionStore;

import java.util.Optional;

import ln.base_data.permission.Permission;

class ObserverRoleManager implements DatabaseAccessRoleManager {

  private final String userName;
  private final long objectID;
  private final PermissionStore permissionStore;

  ObserverRoleManager(final long objectID, final String userName, final PermissionStore permissionStore) {
    this.userName = userName;
    this.objectID = objectID;
    this.permissionStore = permissionStore;
  }

  @Override
  public boolean hasPermission(final Permission permission) {
    // Checked first, so an observer is denied a write permission even when its store would grant
    // it; only read-type permissions reach the store.
    if (permission.isWritePermission()) {
      return false;
    }
    else {
      return this.permissionStore.grantsPermission(permission);
    }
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

  @Override
  public boolean isUser() {
    return true;
  }

}
