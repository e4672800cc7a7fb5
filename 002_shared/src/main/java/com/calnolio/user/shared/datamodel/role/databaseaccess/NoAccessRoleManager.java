/*
 * Manager for NO_ACCESS. It keeps only the user's ID and name, denies every permission and exposes
 * no permission store.
 */
package com.calnolio.user.shared.datamodel.role.databaseaccess;

import com.calnolio.permission.PermissionStore;

import java.util.Optional;

import ln.base_data.permission.Permission;

class NoAccessRoleManager implements DatabaseAccessRoleManager {

  private final String userName;
  private final long objectID;

  NoAccessRoleManager(final long objectID, final String userName) {
    this.userName = userName;
    this.objectID = objectID;
  }

  @Override
  public boolean hasPermission(final Permission permission) {
    // Returns false for any permission without consulting a store, because this manager is built
    // without one.
    return false;
  }

  @Override
  public Optional<PermissionStore> getPermissionStore() {
    // An empty result tells callers there is no store to inspect for this role.
    return Optional.empty();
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
