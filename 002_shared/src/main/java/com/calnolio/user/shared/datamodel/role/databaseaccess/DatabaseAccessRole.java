/*
 * Enumerates database access levels. Each constant overrides the factory method to build its own
 * manager: NO_ACCESS gets one without a permission store, and the other three get the given
 * permission store. None of the four use the grantable store. Role names are German texts, the
 * verbose name appends DOMAIN_NAME, and declaration order serves as a ranking for isAtLeast.
 */
package com.calnolio.user.shared.datamodel.role.databaseaccess;

import com.calnolio.lisa.license.License;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.RoleManagerFactory;

import ln.base_data.i18n.UIText;

public enum DatabaseAccessRole implements RoleManagerFactory<DatabaseAccessRole, DatabaseAccessRoleManager> {
  NO_ACCESS(UIText.DE("Keine Rolle")) {
    @Override
    public DatabaseAccessRoleManager getRoleManager(final long objectID, final String name,
        final PermissionStore permissionStore, final GrantablePermissionStore grantablePermissionStore) {
      return new NoAccessRoleManager(objectID, name);
    }
  },
  OBSERVER(UIText.DE("Beobachter")) {
    @Override
    public DatabaseAccessRoleManager getRoleManager(final long objectID, final String name,
        final PermissionStore permissionStore, final GrantablePermissionStore grantablePermissionStore) {
      return new ObserverRoleManager(objectID, name, permissionStore);
    }
  },
  GROUP_REPORT_DATA_COLLECTOR(UIText.DE("Group-Report-Datenerfasser")) {
    @Override
    public DatabaseAccessRoleManager getRoleManager(final long objectID, final String name,
        final PermissionStore permissionStore, final GrantablePermissionStore grantablePermissionStore) {
      return new GroupReportDataCollectorRoleManager(objectID, name, permissionStore);
    }
  },
  EDITOR(UIText.DE("Bearbeiter")) {
    @Override
    public DatabaseAccessRoleManager getRoleManager(final long objectID, final String name,
        final PermissionStore permissionStore, final GrantablePermissionStore grantablePermissionStore) {
      return new EditorRoleManager(objectID, name, permissionStore);
    }
  };

  public static final UIText DOMAIN_NAME = UIText.DE("Datenmodell");

  private final UIText nameForRole;

  DatabaseAccessRole(final UIText nameForRole) {
    this.nameForRole = nameForRole;
  }

  /**
   * NO_ACCESS is never offered. GROUP_REPORT_DATA_COLLECTOR appears only when the license has
   * group reporting, giving three choices instead of two.
   */
  public static DatabaseAccessRole[] getRolesToShow(final License license) {
    return license.isGroupReporting() ? new DatabaseAccessRole[] { OBSERVER, GROUP_REPORT_DATA_COLLECTOR, EDITOR }
        : new DatabaseAccessRole[] { OBSERVER, EDITOR };
  }

  @Override
  public UIText getNameForRole() {
    return this.nameForRole;
  }

  @Override
  public UIText getVerboseNameForRole() {
    // Fills the pattern with the role name and the domain, so EDITOR yields "Bearbeiter
    // (Datenmodell)".
    return UIText.textGlobal("%1 (%2)").param("%1", getNameForRole()).param("%2", DOMAIN_NAME).build();
  }

  public boolean isEditor() {
    return this == EDITOR;
  }

  public boolean isDatabaseObserver() {
    return this == OBSERVER;
  }

  /**
   * Only EDITOR accepts write permissions; this matches ObserverRoleManager, which refuses every
   * write permission.
   */
  public boolean acceptWritePermissions() {
    return this == EDITOR;
  }

  /**
   * Relies on the declaration order of the constants: a role declared later counts as at least every role declared
   * before it.
   */
  public boolean isAtLeast(final DatabaseAccessRole other) {
    // Ordinals run NO_ACCESS 0, OBSERVER 1, GROUP_REPORT_DATA_COLLECTOR 2, EDITOR 3.
    // EDITOR.isAtLeast(OBSERVER) checks 1 <= 3 and is true;
    // OBSERVER.isAtLeast(GROUP_REPORT_DATA_COLLECTOR) checks 2 <= 1 and is false.
    return other.ordinal() <= ordinal();
  }

  @Override
  public boolean hasRole() {
    return this != NO_ACCESS;
  }

  @Override
  public String toString() {
    // Returns the German display name, so code that needs the constant's identifier must use
    // name() instead.
    return this.nameForRole.toString();
  }
}
