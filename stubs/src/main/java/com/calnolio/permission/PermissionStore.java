// Stand-in for the maker's com.calnolio.permission.PermissionStore: the permissions of one holder, by category.
package com.calnolio.permission;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public class PermissionStore implements Serializable {
    private final Map<String, Set<Permission>> permissions = new HashMap<>();

    public PermissionStore(Map<String, Set<Permission>> permissions) {
        permissions.forEach((category, set) -> this.permissions.put(category, new HashSet<>(set)));
    }

    public boolean grantsPermission(@NotNull Permission permission) {
        return permissions.values().stream().flatMap(Set::stream).anyMatch(p -> p.implies(permission));
    }

    public boolean isEditable(@NotNull Permission permission) {
        return true;
    }

    public void addPermission(Permission permission) {
        permissions.computeIfAbsent(permission.getPermissionCategory(), category -> new HashSet<>()).add(permission);
    }

    public void convertAllToReadPermissions() {
        permissions.replaceAll((category, set) -> set.stream().map(Permission::toReadPermission)
                .collect(Collectors.toCollection(HashSet::new)));
    }

    public void removeAllPermissions() {
        permissions.clear();
    }

    public Iterator<Permission> getLocalPermissionsIterator() {
        return permissions.values().stream().flatMap(Set::stream).iterator();
    }

    public Iterator<Permission> getDeepPermissionIterator() {
        return getLocalPermissionsIterator();
    }

    public Iterator<Permission> getPermissionIterator(String category) {
        return permissions.getOrDefault(category, Collections.emptySet()).iterator();
    }
}
