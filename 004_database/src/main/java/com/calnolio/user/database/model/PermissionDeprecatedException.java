/*
 * Checked exception with the four standard Exception constructors; it adds no state or behaviour,
 * so callers must declare or catch it.
 */
package com.calnolio.user.database.model;

public class PermissionDeprecatedException
  extends Exception {
  public PermissionDeprecatedException() {
    super();
  }

  public PermissionDeprecatedException(String message) {
    super(message);
  }

  public PermissionDeprecatedException(String message, Throwable cause) {
    super(message, cause);
  }

  public PermissionDeprecatedException(Throwable cause) {
    super(cause);
  }
}
