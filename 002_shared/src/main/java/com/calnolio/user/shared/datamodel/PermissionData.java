/*
 * Final pair of a required PermissionStore and an optional UserAdministrationRole, both set once
 * in the constructor and read through getters. A role may only accompany a UserPermissionStore.
 */
package com.calnolio.user.shared.datamodel;

import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PermissionData
{
  private final PermissionStore permissionStore;
  private final UserAdministrationRole userAdministrationRole;

  public PermissionData(@NotNull PermissionStore permissionStore,
                        @Nullable UserAdministrationRole userAdministrationRole) {
    this.permissionStore = permissionStore;
    this.userAdministrationRole = userAdministrationRole;
    // Checked only when Java assertions are enabled; otherwise a role paired with another store
    // type passes without error.
    assert userAdministrationRole == null
           || permissionStore instanceof UserPermissionStore
        : "only users can have a userAdministrationRole";
  }

  @NotNull
  public PermissionStore getPermissionStore()
  {
    return permissionStore;
  }

  @Nullable
  public UserAdministrationRole getUserAdministrationRole()
  {
    return userAdministrationRole;
  }
}
