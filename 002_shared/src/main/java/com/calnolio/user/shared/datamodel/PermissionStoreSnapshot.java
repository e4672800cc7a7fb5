/*
 * Serializable bundle of a PermissionStore, the display names of objects keyed by id, a
 * per-category map of object ids, and an optional UserAdministrationRole. Callers read it through
 * lookups by category for ids and by id for names.
 */
package com.calnolio.user.shared.datamodel;

import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

public class PermissionStoreSnapshot implements Serializable
{
  /**
   * A fixed serialVersionUID keeps the serialized form readable across builds as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 2933699877637471561L;

  private final PermissionStore permissionStore;
  // ids of objects per category which are not part of objectNames, therefore missing
  private final Map<String, Set<Long>> missingObjectsByCategory;
  private final Map<Long, NameData> objectNames;
  private final UserAdministrationRole userAdministrationRole;

  public PermissionStoreSnapshot(PermissionStore permissionStore,
                                 Map<String, Set<Long>> missingObjectsByCategory,
                                 Map<Long, NameData> objectNames,
                                 @Nullable UserAdministrationRole userAdministrationRole)
  {
    this.permissionStore = permissionStore;
    this.missingObjectsByCategory = missingObjectsByCategory;
    this.objectNames = objectNames;
    this.userAdministrationRole = userAdministrationRole;
  }

  public PermissionStore getPermissionStore()
  {
    return permissionStore;
  }

  public Map<String, Set<Long>> getMissingObjectsByCategory()
  {
    return missingObjectsByCategory;
  }

  public Set<Long> getMissingObjectsByCategory(String category)
  {
    // An unknown category yields an empty set instead of null, so callers can iterate without a
    // null check.
    return missingObjectsByCategory.getOrDefault(category, Collections.emptySet());
  }

  public Set<String> getMissingObjectCategories()
  {
    // Returns the map's key-set view, backed by the map passed to the constructor.
    return missingObjectsByCategory.keySet();
  }

  public Map<Long, NameData> getObjectNames()
  {
    return objectNames;
  }

  public NameData getObjectName(long identifier)
  {
    // Returns null when no name is stored for the id.
    return objectNames.get(identifier);
  }

  @Nullable
  public UserAdministrationRole getUserAdministrationRole()
  {
    return userAdministrationRole;
  }
}
