/*
 * Extends a permission store with a fixed array of parent group stores, so a permission counts as
 * granted when the local store grants it or any parent does. Parents are stores of this same kind,
 * so each parent check also climbs through that parent's own parents. The category iterator and
 * the deep iterator both yield local entries first, then parents in array order. The parent array
 * is stored as passed and shared by reference.
 */
package com.calnolio.user.shared.permission;

import com.calnolio.permission.PermissionStore;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.permission.Permission;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public abstract class ParentUserGroupsPermissionStoresOwner extends PermissionStore {
	private final UserGroupPermissionStore[] parentStores;
	
	ParentUserGroupsPermissionStoresOwner(Map<String, Set<Permission>> permissions, UserGroupPermissionStore[] parentStores) {
		super(permissions);
		this.parentStores = parentStores;
	}

	/**
	 * Returns only the direct parents whose full check, ancestors included, succeeds, in array
	 * order; the result is an empty array when none grants it.
	 */
	public UserGroupPermissionStore[] getParentUserGroupPermissionStoresWhichGrantsPermission(final Permission permission) {
		return Arrays.stream(parentStores).filter(s -> s.grantsPermission(permission)).toArray(UserGroupPermissionStore[]::new);
	}
	
	@Override
	public boolean grantsPermission(@NotNull final Permission permission) {
		return grantsPermissionDirectly(permission) || grantsPermissionFromParentStores(permission);
	}
	
	/**
	 * Uses only the base store's check and never consults parents.
	 */
	public boolean grantsPermissionDirectly(@NotNull final Permission permission){
		return super.grantsPermission(permission);
	}
	
	@Override
	public boolean isEditable(@NotNull final Permission permission) {
		return super.isEditable(permission);
	}
	
	@Override
	public Iterator<Permission> getDeepPermissionIterator() {
		// The local iterator comes first, then each parent's deep iterator in array order, all
		// handed to IteratorUtil.MultipleIterator.
		return new IteratorUtil.MultipleIterator<>(
				Stream.concat(Stream.of(getLocalPermissionsIterator()), Stream.of(parentStores).map(PermissionStore::getDeepPermissionIterator))
				.collect(Collectors.toList()));
	}
	
	@Override
	public Iterator<Permission> getPermissionIterator(String category) {
		// Chains the local category iterator with each parent's category iterator. Because parents
		// run this same override, their ancestors are included too, and duplicates are not
		// removed.
		return new Iterator<Permission>() {
			Iterator<UserGroupPermissionStore> parentStoreIterator = Arrays.asList(parentStores).iterator();
			Iterator<Permission> permissionIterator = ParentUserGroupsPermissionStoresOwner.super.getPermissionIterator(category);

			@Override
			public boolean hasNext() {
				if(permissionIterator.hasNext()) {
					return true;
				}
				else if(parentStoreIterator.hasNext()) {
					// Moves on to the next parent and re-checks, skipping empty ones: with parents
					// [A empty, B holding one], it passes A and returns true at B.
					permissionIterator = parentStoreIterator.next().getPermissionIterator(category);
					return hasNext();
				}
				else {
					return false;
				}
			}

			@Override
			public Permission next() {
				// Calling hasNext first moves to the next non-empty source, so next works even
				// when hasNext was never called.
				if(hasNext()) {
					return permissionIterator.next();
				}
				else {
					throw new NoSuchElementException();
				}
			}
		};
	}
	
	/**
	 * Checks parents only; UserPermissionStore calls this directly to add parent grants after
	 * applying its own rules.
	 */
	final boolean grantsPermissionFromParentStores(@NotNull final Permission permission) {
		return Arrays.stream(parentStores).anyMatch(s -> s.grantsPermission(permission));
	}
}
