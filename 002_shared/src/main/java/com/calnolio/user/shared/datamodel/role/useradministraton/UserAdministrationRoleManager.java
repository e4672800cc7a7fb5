/*
 * Joins the generic role-manager contract with the permission security checks, so one object
 * answers both for a user-administration role.
 */
package com.calnolio.user.shared.datamodel.role.useradministraton;

import com.calnolio.permission.PermissionSecurityManager;
import com.calnolio.user.shared.datamodel.role.RoleManager;

public interface UserAdministrationRoleManager extends RoleManager, PermissionSecurityManager {

}
