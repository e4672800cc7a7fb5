/*
 * Contract for role values that build a role manager and describe the role by name. The default
 * overload unpacks a SessionUser's object ID, name and both permission stores into the
 * four-argument factory method.
 */
package com.calnolio.user.shared.datamodel.role;

import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.misc.SessionUser;

import ln.base_data.i18n.UIText;

public interface RoleManagerFactory<E, R extends RoleManager> {

  R getRoleManager(long objectID, String name, PermissionStore permissionStore,
      GrantablePermissionStore grantablePermissionStore);

  default R getRoleManager(SessionUser user) {
    return getRoleManager(user.getObjectID(), user.getName(), user.getPermissionStore(),
        user.getGrantablePermissionStore());
  }

  boolean hasRole();

  UIText getNameForRole();

  UIText getVerboseNameForRole();

}
