/*
 * Immutable, serializable pair of an administration role and a database access role. Each set
 * overload returns a new store with one role replaced and the other carried over. equals and
 * hashCode compare both roles.
 */
package com.calnolio.user.shared.datamodel.role;

import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class RoleStore implements Serializable {

  @NotNull
  private final UserAdministrationRole userAdministrationRole;
  @NotNull
  private final DatabaseAccessRole databaseAccessRole;

  public RoleStore(@NotNull final UserAdministrationRole administrationRole,
      @NotNull final DatabaseAccessRole databaseAccessRole) {
    this.userAdministrationRole = administrationRole;
    this.databaseAccessRole = databaseAccessRole;
  }

  public UserAdministrationRole getUserAdministrationRole() {
    return this.userAdministrationRole;
  }

  public DatabaseAccessRole getDatabaseAccessRole() {
    return this.databaseAccessRole;
  }

  /**
   * The receiver is left unchanged; callers must use the returned store.
   */
  public RoleStore set(@NotNull final UserAdministrationRole userAdministrationRole) {
    return new RoleStore(userAdministrationRole, getDatabaseAccessRole());
  }

  public RoleStore set(@NotNull final DatabaseAccessRole databaseAccessRole) {
    return new RoleStore(getUserAdministrationRole(), databaseAccessRole);
  }

  @Override
  public boolean equals(final Object other) {
    // A null argument fails the instanceof test, so it returns false before any field is read.
    if (!(other instanceof RoleStore)) {
      return false;
    }
    if (other == this) {
      return true;
    }
    final RoleStore otherStore = (RoleStore) other;
    return this.userAdministrationRole.equals(otherStore.userAdministrationRole) &&
        this.databaseAccessRole.equals(otherStore.databaseAccessRole);
  }

  @Override
  public int hashCode() {
    // Hashes both fields, so equal stores always hash alike; the factor 7 makes swapping the two
    // hash values usually change the result, since for a ≠ b, a + 7b differs from b + 7a.
    return this.userAdministrationRole.hashCode() + 7 * this.databaseAccessRole.hashCode();
  }

}
