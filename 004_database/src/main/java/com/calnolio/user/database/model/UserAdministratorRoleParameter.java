/*
 * Change-event parameter carrying a UserAdministrationRole, shown under the column header "Rolle"
 * with the fixed key userAdministrationRoleKey. The role is persisted as its enum name and rebuilt
 * from that string by the String constructor.
 */
package com.calnolio.user.database.model;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class UserAdministratorRoleParameter extends ChangeEventParameter {

  private final UserAdministrationRole role;

  /**
   * Enum.valueOf needs the exact constant name: an unknown name throws IllegalArgumentException
   * and null throws NullPointerException.
   */
  public UserAdministratorRoleParameter(String value) {
    this(UserAdministrationRole.valueOf(value));
  }

  public UserAdministratorRoleParameter(UserAdministrationRole administratorRole) {
    super(1084);
    role = administratorRole;
  }

  @NotNull
  @Override
  public UIText getColumnHeader() {
    return UIText.DE("Rolle");
  }

  @Override
  public Object getColumnKey() {
    return "userAdministrationRoleKey";
  }

  @Override
  protected String getPersistentValue() {
    return role.name();
  }

  @Override
  public boolean isObjectIDValue() {
    return false;
  }

  @Override
  public UserAdministrationRole getValue() {
    return role;
  }
}
