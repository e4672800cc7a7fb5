package com.calnolio.user.database.model;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.identifiable.database.model.folder.FolderElement;

import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.Nullable;

/**
 * Entry in the object tree of all persistent users. i.e. a {@link User} object or a {@link UserFolder}.
 */
public interface UserElement extends FolderElement {

  /**
   * The implementation type of UserElement.
   * Used to persist user elements in a common xml list and to load back objects from there.
   * Must be unique.
   */
  byte DEFAULT_USER = 1;

  /**
   * Always throws. Write access for user elements is decided by objectAllowsWriteAccess instead.
   */
  @Override
  @Nullable
  default Set<Permission> getWriteAccessPermissions() {
    throw new ShouldNeverHappenException("Should never be reached!");
  }

  @Override
  default boolean objectAllowsWriteAccess() {
    // There is no per-object check: every user element is writable exactly when the current user
    // may edit the user and user group workspace.
    return com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace();
  }
}
