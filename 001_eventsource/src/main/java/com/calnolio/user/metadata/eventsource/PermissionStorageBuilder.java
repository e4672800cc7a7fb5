/*
 * Accumulates a permission state step by step, direct permissions plus permissions inherited per
 * joined group, and a subclass's build turns it into PermissionData. Callers apply changes in
 * event order. joinGroup must come before changeGroupName or changeInheritedPermissions for a
 * group, since those ignore groups that were not joined. Membership is counted, so a group joined
 * twice needs two leaveGroup calls before its name and inherited permissions are dropped.
 * StorageBuilderType picks the concrete builder for an owner kind.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.permission.Permission;

import org.eclipse.collections.api.bag.MutableBag;
import org.eclipse.collections.impl.bag.mutable.HashBag;
import org.jetbrains.annotations.NotNull;

public abstract class PermissionStorageBuilder {
    private final Set<Permission> userPermissions;
    /**
     * Counts joins per group: join 5 twice, leave 5 once, and group 5 keeps its name and
     * permissions.
     */
    private final MutableBag<Long> groupIds;

    private final Map<Long, String> groupNames;
    private final Map<Long, Set<Permission>> inheritedPermissions;

    public abstract void setDatabaseAccessRole(DatabaseAccessRole role);
    public abstract void setUserAdministrationRole(UserAdministrationRole role);
    public abstract void setAdministrator(boolean isAdmin);

    public PermissionStorageBuilder() {
        userPermissions = new HashSet<>();
        groupIds = new HashBag<>();
        groupNames = new HashMap<>();
        inheritedPermissions = new HashMap<>();
    }

    /**
     * Removals run after additions, so a permission both added and removed in one call ends up
     * absent.
     */
    public void changeLocalPermissions(Iterable<Permission> addedPermissions, Iterable<Permission> removedPermissions) {
        for(Permission added : addedPermissions) {
            userPermissions.add(added);
        }

        for(Permission removed : removedPermissions) {
            userPermissions.remove(removed);
        }
    }

    /**
     * A repeated join replaces the stored name and the inherited permissions with a fresh copy of
     * the given set.
     */
    public void joinGroup(long groupID, String name, Set<Permission> currentGroupPermissions) {
        groupIds.add(groupID);
        groupNames.put(groupID, name);
        inheritedPermissions.put(groupID, new HashSet<>(currentGroupPermissions));
    }

    /**
     * Bag remove takes away one occurrence; name and permissions are cleared only when the count
     * reaches zero, and leaving a group never joined changes nothing.
     */
    public void leaveGroup(long groupID) {
        groupIds.remove(groupID);

        if(!groupIds.contains(groupID)) {
            groupNames.remove(groupID);
            inheritedPermissions.remove(groupID);
        }
    }

    public void changeGroupName(long groupID, String name) {
        if(groupIds.contains(groupID)) {
            groupNames.put(groupID, name);
        }
    }

    /**
     * Edits the group's own copy made in joinGroup, removals after additions; unknown group IDs
     * are silently ignored.
     */
    public void changeInheritedPermissions(long groupID, Iterable<Permission> addedPermissions, Iterable<Permission> removedPermissions) {
        Set<Permission> permissions = inheritedPermissions.get(groupID);
        if(permissions != null) {
            for(Permission added : addedPermissions) {
                permissions.add(added);
            }

            for(Permission toRemove : removedPermissions) {
                permissions.remove(toRemove);
            }
        }
    }

    public abstract PermissionData build();

    protected final Set<Permission> getUserPermissions() {
        return userPermissions;
    }

    /**
     * Groups permissions by category string; an empty input gives an empty map.
     */
    protected final Map<String, Set<Permission>> buildPermissionMap(Iterable<Permission> perms) {
        Map<String, Set<Permission>> result = new HashMap<>();

        for(Permission permission : perms) {
            result.computeIfAbsent(permission.getPermissionCategory(), s -> new HashSet<>())
                    .add(permission);
        }

        return result;
    }

    @NotNull
    protected final ArrayList<UserGroupPermissionStore> getUserGroupPermissionStores() {
        final ArrayList<UserGroupPermissionStore> result = new ArrayList<>();

        for(Map.Entry<Long, Set<Permission>> entry : inheritedPermissions.entrySet()) {
            result.add(new UserGroupPermissionStore(buildPermissionMap(entry.getValue()), groupNames.get(entry.getKey()), new UserGroupPermissionStore[0]));
        }

        return result;
    }

    /**
     * Each constant maps an owner kind to a constructor, and create returns a new builder on every
     * call, so no state is shared between builds.
     */
    public enum StorageBuilderType {
        USER(UserPermissionStorageBuilder::new),
        USER_GROUP(UserGroupPermissionStorageBuilder::new);

        private final Supplier<PermissionStorageBuilder> factory;

        StorageBuilderType(Supplier<PermissionStorageBuilder> factory) {
            this.factory = factory;
        }

        PermissionStorageBuilder create() {
            return factory.get();
        }
    }
}
