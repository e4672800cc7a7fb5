/*
 * Joins the database security contract with the role-manager marker, so each access role's manager
 * can serve as both.
 */
package com.calnolio.user.shared.datamodel.role.databaseaccess;

import com.calnolio.permission.DatabaseSecurityManager;
import com.calnolio.user.shared.datamodel.role.RoleManager;

public interface DatabaseAccessRoleManager extends DatabaseSecurityManager, RoleManager {

}
