/*
 * Holds one user's account data as a tree node: login name, first and last name, email, last login
 * time, activation, user type, anonymous-user text, a full-rights flag, the user-administration
 * and database-access roles, and permission holder IDs mapped to lists of UTC intervals. The role
 * checks combine the two role enums and the full-rights flag. stripToTreeDataNode builds a fresh
 * node from this node's getters and fields. updateBy runs the superclass update first and then
 * overwrites every user field from another UserTreeDataNode. Any other argument type is only
 * logged as fatal.
 */
package com.calnolio.user.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class UserTreeDataNode extends TreeDataNode implements UserInfo {

  private String loginName;
  private String firstName;
  private String lastName;
  private String email;
  private UTC lastLoginTime;
  private boolean activated;
  private UserType userType;
  private boolean observerOrReadOnlyDatabase;
  private boolean fullRights;
  private UserAdministrationRole userAdministrationRole;
  private DatabaseAccessRole databaseAccessRole;
  private String anonymousUser;

  /**
   * Starts as its own HashMap, so the constructor can fill it with putAll instead of keeping the
   * caller's map object; the interval lists inside are the caller's.
   */
  private Map<Long, List<UTC_Interval>> parentPermissionHolders = new HashMap<>();

  public UserTreeDataNode(final long objectID, final Name name, final String delegateClass, final UserType userType,
      final String firstName, final String lastName, final String email, @NotNull final UTC lastLoginTime,
      final boolean activated, final Map<Long, List<UTC_Interval>> permissionHolderParents,
      final boolean showChangeEventProtocolEnabled, final String userLoginName, boolean observerOrReadOnlyDatabase,
      final URIPath path, final boolean fullRights, final UserAdministrationRole userAdministrationRole,
      final DatabaseAccessRole databaseAccessRole, final String anonymousUser) {
    super(objectID, name, delegateClass, path);
    this.userType = userType;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.lastLoginTime = lastLoginTime;
    this.activated = activated;
    this.loginName = userLoginName;
    // putAll copies the entries, so later changes to the caller's map are not seen here;
    // HashMap.putAll throws NullPointerException if the argument is null.
    this.parentPermissionHolders.putAll(permissionHolderParents);
    // Only a true argument calls the setter; false makes no call, so the flag stays as the
    // superclass sets it.
    if (showChangeEventProtocolEnabled) {
      setShowChangeEventProtocolEnabled();
    }
    this.observerOrReadOnlyDatabase = observerOrReadOnlyDatabase;
    this.fullRights = fullRights;
    this.userAdministrationRole = userAdministrationRole;
    this.databaseAccessRole = databaseAccessRole;
    this.anonymousUser = anonymousUser;
  }

  @Override
  public UserType getUserType() {
    return this.userType;
  }

  public boolean isObserverOrReadOnlyDatabase() {
    return this.observerOrReadOnlyDatabase;
  }

  /**
   * All three must hold. For example, MASTER with OBSERVER access returns false, and MASTER with
   * EDITOR access but fullRights false also returns false.
   */
  public boolean isMasterAndEditorWithFullRights() {
    return this.userAdministrationRole == UserAdministrationRole.MASTER
        && this.databaseAccessRole == DatabaseAccessRole.EDITOR && this.fullRights;
  }

  public boolean isMaster() {
    return this.userAdministrationRole == UserAdministrationRole.MASTER;
  }

  public boolean isAdministrator() {
    return this.userAdministrationRole == UserAdministrationRole.ADMINISTRATOR;
  }

  /**
   * True only for OBSERVER administration paired with EDITOR database access; OBSERVER paired with
   * NO_ACCESS returns false.
   */
  public boolean isObserverWithEditorRole() {
    return this.userAdministrationRole == UserAdministrationRole.OBSERVER
        && this.databaseAccessRole == DatabaseAccessRole.EDITOR;
  }

  public DatabaseAccessRole getDatabaseAccessRole() {
    return this.databaseAccessRole;
  }

  @Override
  @NotNull
  public String getLoginName() {
    return this.loginName;
  }

  @Override
  public String getFirstName() {
    return this.firstName;
  }

  @Override
  public String getLastName() {
    return this.lastName;
  }

  public String getEmail() {
    return this.email;
  }

  @NotNull
  public UTC getLastLoginTime() {
    return this.lastLoginTime;
  }

  public boolean isActivated() {
    return this.activated;
  }

  public Map<Long, List<UTC_Interval>> getParentPermissionHolders() {
    return this.parentPermissionHolders;
  }

  @Override
  public UserTreeDataNode strip() {
    // Delegates so both strip methods return the same kind of copy.
    return stripToTreeDataNode();
  }

  public String getAnonymousUser() {
    return this.anonymousUser;
  }

  @NotNull
  @Override
  public Name getNameData() {
    // The cast holds only if the superclass stored a Name; any other type throws
    // ClassCastException here.
    return (Name) super.getNameData();
  }

  @Override
  public UserTreeDataNode stripToTreeDataNode() {
    // The arguments must follow the constructor's parameter order. fullRights and both roles are
    // read from fields because this class has no getters for them. The map passes through the
    // constructor's putAll again, so the copy gets a new map holding the same lists.
    return new UserTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getUserType(), getFirstName(),
        getLastName(), getEmail(), getLastLoginTime(), isActivated(), getParentPermissionHolders(),
        isShowChangeEventProtocolEnabled(), getLoginName(), isObserverOrReadOnlyDatabase(), getUriPath(),
        this.fullRights, this.userAdministrationRole, this.databaseAccessRole, getAnonymousUser());
  }

  @Override
  public void updateBy(final Updatable updatable) {
    // The superclass update runs before the type check, so base data is updated even when the
    // argument is not a user node.
    super.updateBy(updatable);
    if (updatable instanceof UserTreeDataNode) {
      final UserTreeDataNode userTreeDataNode = (UserTreeDataNode) updatable;
      this.firstName = userTreeDataNode.getFirstName();
      this.lastName = userTreeDataNode.getLastName();
      this.email = userTreeDataNode.getEmail();
      this.activated = userTreeDataNode.isActivated();
      this.loginName = userTreeDataNode.getLoginName();
      this.observerOrReadOnlyDatabase = userTreeDataNode.isObserverOrReadOnlyDatabase();
      this.fullRights = userTreeDataNode.fullRights;
      this.databaseAccessRole = userTreeDataNode.databaseAccessRole;
      this.lastLoginTime = userTreeDataNode.lastLoginTime;
      // Takes over the other node's map object rather than copying its entries, so afterwards both
      // nodes refer to the same map.
      this.parentPermissionHolders = userTreeDataNode.getParentPermissionHolders();
      this.userAdministrationRole = userTreeDataNode.userAdministrationRole;
      this.userType = userTreeDataNode.userType;
      this.anonymousUser = userTreeDataNode.anonymousUser;
    }
    else {
      // The user fields keep their old values in this branch.
      Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
    }
  }

}
