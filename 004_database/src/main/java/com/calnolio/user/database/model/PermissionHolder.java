/*
 * Abstract persistent model element that holds its own permissions, grouped by category, and
 * time-bounded links to parent and child holders of the same kind. Permission edits go through
 * executeChangesOnPermissions, which checks user-role authority, runs the update and fires a
 * property change carrying the permission store before and after. Relation edits go through
 * setParentPermissionHolders or setChildPermissionHolders, which verify grants, diff old against
 * new, change both ends through the static *Internally methods and then fire relation and
 * join/leave events. Inherited permissions are gathered by recursing over parents. XML export and
 * import round-trip permissions and relation intervals, and relations are restored in a later
 * model finalizer.
 */
package com.calnolio.user.database.model;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.ElementParameter;
import com.calnolio.changeevent.database.model.parameter.GroupParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.util.DiffUtil;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentCollectors;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.factory.Sets;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PermissionHolder extends DefaultIdentifiable implements Navigatable, PanelDataProvider, ChangeEventOwner, PersistentListenerSubject, DefaultObjectGraphMember {
    /**
     * EDIT_PASSWORD_PERMISSION is only passed as an argument when LEGACY_EDIT_USER_AND_USER_GROUPS
     * is built, together with the show permission. restorePermissions replaces any decoded
     * permission whose category and value match the legacy edit permission with that shared static
     * instance.
     */
    private static Permission EDIT_PASSWORD_PERMISSION = Permission.createPermission(true, "EditPassword", "UserPermissions", true);
    /** legacy permission to display users and user groups */
    public static Permission LEGACY_SHOW_USER_AND_USER_GROUPS = Permission.createPermission(false, "ShowUserAndUserGroups", "UserPermissions");
    /** legacy permission to edit users and user groups */
    public static Permission LEGACY_EDIT_USER_AND_USER_GROUPS = Permission.createPermission(true, "EditUserAndUserGroups", "UserPermissions", LEGACY_SHOW_USER_AND_USER_GROUPS, EDIT_PASSWORD_PERMISSION);

    /**
     * Property names given to DefaultPropertyChangeEvent by fireChildrenChanged and
     * fireParentsChanged, so listeners can tell the two relation changes apart.
     */
    public static String PROPERTY_CHILDREN_PERMISSION_HOLDERS_CHANGED = "childrenPermissionHoldersChanged";
    public static String PROPERTY_PARENT_PERMISSION_HOLDERS_CHANGED = "parentPermissionHoldersChanged";

    /**
     * Attribute on the exported Permissions element. getLNXMLElement writes PERMISSION_VERSION
     * into it, and restorePermissions and loadPermissionsFromXML read it back to decide on legacy
     * upgrades.
     */
    static String PERMISSION_VERSION_ATTRIBUTE = "permissionVersion";

    /**
     * PERMISSION_VERSION is what every export writes. The VERSION_* values are what an imported
     * attribute is compared against: a missing attribute counts as zero and "1.0" counts as one.
     */
    private static int PERMISSION_VERSION = 3;
    private static int VERSION_ZERO = 0;
    private static int VERSION_ONE = 1;
    private static int VERSION_TWO = 2;
    private static int VERSION_THREE = 3;

    /**
     * Each link is stored on both ends: when child.parentPermissionHolders has key P,
     * P.childPermissionHolders has that child as key. The static
     * *ParentChildRelationshipInternally methods keep both sides in step. Values are membership
     * intervals, and a link is active only while one of them contains the current moment. Linked
     * maps keep insertion order, which the copying getters and the XML export preserve.
     */
    private PersistentMap<PermissionHolder, PersistentList<UTC_Interval>> parentPermissionHolders;
    private PersistentMap<PermissionHolder, PersistentList<UTC_Interval>> childPermissionHolders;
    /**
     * Local permissions keyed by Permission.getPermissionCategory(). A category key appears when
     * its first permission is added, and clear() drops every key.
     */
    private PersistentMap<String, PersistentSet<Permission>> permissionsByCategory;

    /**
     * executeChangesOnPermissions runs the updater after its authority check and returns the flag
     * it reports. The change event fires whatever the flag says.
     */
    @FunctionalInterface
    public interface PermissionUpdater {
        /**
         * Applies changes to the permissions of a {@link PermissionHolder}.
         *
         * @return indicates if changes have been made or not
         */
        boolean updatePermissions();
    }
    /**
     * Used for new holders: all three persistent maps start empty.
     */
    protected PermissionHolder(){
        parentPermissionHolders = new PersistentLinkedHashMap<>();
        childPermissionHolders = new PersistentLinkedHashMap<>();
        permissionsByCategory = new PersistentLinkedHashMap<>();
    }
    /**
     * The maps must exist before restorePermissions runs, because it fills permissionsByCategory
     * at once and queues the relation maps for a later finalizer.
     */
    protected PermissionHolder(LNElement e){
        super(e);
        parentPermissionHolders = new PersistentLinkedHashMap<>();
        childPermissionHolders = new PersistentLinkedHashMap<>();
        permissionsByCategory = new PersistentLinkedHashMap<>();
        this.restorePermissions(e);
    }

    /**
     * These two persistence constructors leave the three fields unassigned in this class;
     * _ln_setFieldValue is the shown path that assigns them.
     */
    public PermissionHolder(LogConstructorElement element) {
        super(element);
    }

    public PermissionHolder(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Creates a new {@link PermissionStore} based on the current permissions of the {@link PermissionHolder}.
     *
     * @return the created {@link PermissionStore}
     */
    public abstract PermissionStore createPermissionStore();

    /**
     * Runs through executeChangesOnPermissions, so the caller needs user-role authority, the
     * permission must be grantable, and a permission-store change event fires. The updater always
     * reports a change, even when the permission was already present.
     */
    public final void addPermission(@NotNull Permission permission) {
        executeChangesOnPermissions(() -> {
            addVerifiedPermission(permission);
            return true;
        });
    }

    /**
     * Adds legacy permissions during import.
     * <p>
     * Use with caution as this does not ensure any correctness or authority check.
     *
     * @param legacyPermissions the legacy permissions to be added.
     * @throws IllegalStateException if the model root is already initialized
     */
    public void addLegacyPermissions(@NotNull RSet<Permission> legacyPermissions) {
        // Import runs before the model root is initialised, so this path is refused once it is. It
        // skips the grant and authority checks and fires no events.
        if (AbstractModelRoot.current().isInitialized()) {
            throw new IllegalStateException("Can only add legacy permissions during import!");
        }
        addPermissionsInternally(legacyPermissions);
    }

    /**
     * When the store holds the same set as this holder, nothing runs: no authority check and no
     * change event. For example, a store with {A,B} against local {A,B} does nothing.
     */
    public final void setPermissionStore(@NotNull PermissionStore permissionStore) {
        if (permissionsWillChange(permissionStore)) {
            executeChangesOnPermissions(() -> {
                applyPermissionStore(permissionStore);
                return true;
            });
        }
    }

    /**
     * Both full getters copy into a new LinkedHashMap in stored order and copy each interval list
     * into an ArrayList, so callers can change the result without touching the persistent maps.
     * The merge function never runs because the source keys are unique.
     */
    public Map<PermissionHolder, List<UTC_Interval>> getAllChildPermissionHolders() {
        return childPermissionHolders.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, item -> new ArrayList<>(item.getValue()), (e1, e2) -> e1, LinkedHashMap::new));
    }

    public Map<PermissionHolder, List<UTC_Interval>> getAllParentPermissionHolders() {
        return parentPermissionHolders.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, item -> new ArrayList<>(item.getValue()), (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Returns the currently active child {@link PermissionHolder} objects.
     */
    public Map<PermissionHolder, List<UTC_Interval>> getActiveChildPermissionHolders() {
        // Keeps only links with at least one interval containing UTC.now(); a link with an empty
        // interval list is never active. Each call reads the clock again, so two calls can return
        // different results.
        return childPermissionHolders.entrySet().stream()
                .filter(entry -> containsCurrentlyActiveInterval(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, item -> new ArrayList<>(item.getValue()), (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Returns the currently active parent {@link PermissionHolder} objects.
     */
    public Map<PermissionHolder, List<UTC_Interval>> getActiveParentPermissionHolders() {
        return parentPermissionHolders.entrySet().stream()
                .filter(entry -> containsCurrentlyActiveInterval(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, item -> new ArrayList<>(item.getValue()), (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Returns a lazy Iterable: each iterator() call streams the current category sets again and
     * passes every element through transformPermission, so changes made between calls are visible.
     */
    public Iterable<Permission> getLocalPermissions() {
        return () -> permissionsByCategory.values().stream()
                .flatMap(Collection::stream)
                .map(this::transformPermission)
                .iterator();
    }

    /**
     * Returns the local and inherited permissions.
     *
     * @param includeInactive flag if inactive parent permission holders should be considered as well
     */
    public Iterable<Permission> getDeepPermissions(boolean includeInactive) {
        // The parent stream is created once, when this method is called, and the first iterator()
        // on the returned Iterable consumes it. Local permissions come first, then each selected
        // parent's deep permissions, recursively. A permission reached through several paths, for
        // example two parents sharing a grandparent, appears more than once. With includeInactive
        // false, a parent whose intervals don't cover now is skipped together with everything
        // above it.
        Stream<PermissionHolder> parentPermissionHolders = this.parentPermissionHolders.entrySet().stream()
                .filter(entry -> includeInactive || containsCurrentlyActiveInterval(entry.getValue()))
                .map(Map.Entry::getKey);

        return () -> Stream.concat(IteratorUtil.buildStream(getLocalPermissions().iterator()),
                parentPermissionHolders
                    .map(pH -> pH.getDeepPermissions(includeInactive).iterator())
                    .flatMap(IteratorUtil::buildStream)
                )
                .map(this::transformPermission)
                .iterator();
    }

    /**
     * Returns all active transitive user groups
     */
    public Set<UserGroup> getTransitiveActiveParentPermissionHolders() {
        // Starts from the active direct parents and climbs only through UserGroup instances, using
        // each group's active parents. A holder that is not a UserGroup is neither returned nor
        // climbed through.
        return collectUserGroups(getActiveParentPermissionHolders().keySet(), holder -> {
            if (holder instanceof UserGroup) {
                return Optional.of((UserGroup) holder);
            } else {
                return Optional.empty();
            }
        });
    }

    /**
     * Sets the parent groups of a user.
     *
     * @param parentPermissionHolders the parent groups with their date interval
     */
    public void setParentPermissionHolders(@NotNull Map<PermissionHolder, List<UTC_Interval>> parentPermissionHolders) {
        // Both snapshots are taken before anything changes: the old map for the diff and the
        // re-check below, and the old active set for the join and leave events. The key set comes
        // from a freshly built map, so later edits don't alter it.
        Map<PermissionHolder, List<UTC_Interval>> oldParentPermissionHolders = new HashMap<>(this.parentPermissionHolders);
        Set<PermissionHolder> oldActiveParentPermissionHolders = getActiveParentPermissionHolders().keySet();

        // Authority is checked first. verifyParentChanges then tests the deep permissions of each
        // added or changed parent against what the current user may grant, and throws before any
        // relation is touched.
        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_GROUP_ERROR);
        verifyParentChanges(parentPermissionHolders);
        // The outer wrapper fires this holder's parents-changed event once. Each per-entry change
        // is wrapped in the other holder's executeChangesOnChildren, so that side fires its
        // children-changed event too. ADD and CHANGE read their intervals from the new map, so
        // those keys are present in it.
        executeChangesOnParents(() -> {
            DiffUtil.diff(oldParentPermissionHolders, parentPermissionHolders, (triggerPermissionHolder, entryAction) -> {
                switch (entryAction) {
                    case ADD:
                        triggerPermissionHolder.executeChangesOnChildren(() -> {
                            addParentChildRelationshipInternally(triggerPermissionHolder, this, parentPermissionHolders.get(triggerPermissionHolder));
                        });
                        break;
                    case REMOVE:
                        triggerPermissionHolder.executeChangesOnChildren(() -> {
                            removeParentChildRelationshipInternally(triggerPermissionHolder, this);
                        });
                        break;
                    case CHANGE:
                        triggerPermissionHolder.executeChangesOnChildren(() -> {
                            updateParentChildRelationshipInternally(triggerPermissionHolder, this, parentPermissionHolders.get(triggerPermissionHolder));
                        });
                        break;
                    default:
                        // no actual change
                }
            });
        });
        // Runs the same grant check again after the relations were replaced, now diffing the
        // updated state against the old map. Parents that were removed or had their intervals
        // changed are therefore checked as if they were being added to the current state.
        verifyParentChanges(oldParentPermissionHolders);
        // Compares active sets only, so an interval edit that leaves a parent active, or leaves it
        // inactive, creates no join or leave events.
        fireParentEvents(oldActiveParentPermissionHolders, getActiveParentPermissionHolders().keySet());
    }

    /**
     * Sets the child {@link PermissionHolder}s.
     *
     * @param childPermissionHolders the child groups with their date interval
     */
    public void setChildPermissionHolders(@NotNull Map<PermissionHolder, List<UTC_Interval>> childPermissionHolders) {
        // Mirrors setParentPermissionHolders with the roles swapped. This holder is the parent,
        // each changed child runs executeChangesOnParents, and verifyChildChanges checks grants
        // from the child's side.
        Map<PermissionHolder, List<UTC_Interval>> oldChildPermissionHolders = new HashMap<>(this.childPermissionHolders);
        Set<PermissionHolder> oldActiveChildPermissionHolders = getActiveChildPermissionHolders().keySet();

        checkUserRoleAuthority(UserActionErrorMessage.CHANGE_USER_GROUP_ERROR);
        verifyChildChanges(childPermissionHolders);
        executeChangesOnChildren(() -> {
            DiffUtil.diff(oldChildPermissionHolders, childPermissionHolders, (triggerPermissionHolder, entryAction) -> {
                switch (entryAction) {
                    case ADD:
                        triggerPermissionHolder.executeChangesOnParents(() -> {
                            addParentChildRelationshipInternally(this, triggerPermissionHolder, childPermissionHolders.get(triggerPermissionHolder));
                        });
                        break;
                    case REMOVE:
                        triggerPermissionHolder.executeChangesOnParents(() -> {
                            removeParentChildRelationshipInternally(this, triggerPermissionHolder);
                        });
                        break;
                    case CHANGE:
                        triggerPermissionHolder.executeChangesOnParents(() -> {
                            updateParentChildRelationshipInternally(this, triggerPermissionHolder, childPermissionHolders.get(triggerPermissionHolder));
                        });
                        break;
                    default:
                        // no actual change
                }
            });
        });
        // Second check against the old child map, made after the relations were replaced. Removed
        // or changed children are checked against this holder's permissions as if they were
        // joining again.
        verifyChildChanges(oldChildPermissionHolders);
        fireChildEvents(oldActiveChildPermissionHolders, getActiveChildPermissionHolders().keySet());
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // The panel gets the name data under "login_name" and a fresh store from the subclass's
        // createPermissionStore under "permissionStore".
        Map<String, Object> data = new HashMap<>();

        data.put("login_name", getNameData());
        data.put("permissionStore", createPermissionStore());

        return data;
    }

    @Override
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The point is built first so the denial exception can carry it. A user who may not
        // observe the users-and-groups workspace gets NavigationException.denied instead of a
        // point.
        ObjectIDNavigationPoint navigationPoint = new ObjectIDNavigationPoint("userSection_", getNameData(), getObjectID());
        if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
            throw NavigationException.denied(navigationPoint);
        }
        return navigationPoint;
    }

    @NotNull
    @Override
    public NameData getWorkspaceName() {
        return UIName.DE("Benutzer und Benutzergruppen");
    }

    /**
     * Sets the initial permissions after checking that they may be granted
     *
     * @param permissions the permissions to be set
     */
    public void setInitialPermissions(Collection<Permission> permissions) {
        // Every permission is checked before any is added, so one rejected permission leaves the
        // holder unchanged. Unlike addPermission, there is no user-role authority check and no
        // event, and permissions bypass addPermissionIfFeasible.
        checkGrantablePermissions(permissions);
        for (Permission permission : permissions) {
            addPermissionInternally(permission);
        }
    }

    /**
     * Package-level entry used inside an updater. It applies the grant check from
     * verifyAndAddPermission and the subclass filter from addPermissionIfFeasible.
     */
    void addVerifiedPermission(Permission permission) {
        verifyAndAddPermission(permission);
    }

    protected void applyPermissionStore(PermissionStore permissionStore) {
        // Example: local {A,B}, store {B,C}. The first check covers only the new {C}, then the set
        // is rebuilt from the store. The final check covers what was lost, here {A}, so removing a
        // permission also needs the right to grant it. The lost set is taken from the actual
        // result, because addPermissionIfFeasible may skip entries.
        Set<Permission> originalPermissions = IteratorUtil.buildSet(getLocalPermissions().iterator());

        checkGrantablePermissions(Sets.difference(IteratorUtil.buildSet(permissionStore.getLocalPermissionsIterator()), originalPermissions));

        // clear current permissions
        permissionsByCategory.clear();

        // add permissions again
        for (Iterator<Permission> iterator = permissionStore.getLocalPermissionsIterator(); iterator.hasNext(); ) {
            Permission permission = iterator.next();
            addPermissionIfFeasible(permission);
        }

        // The subclass hook runs after the permissions are rebuilt and before the removal check,
        // so any change it makes is part of the final local set that is checked.
        applyAdditionalChangesFromPermissionStore(permissionStore);

        checkGrantablePermissions(Sets.difference(originalPermissions, IteratorUtil.buildSet(getLocalPermissions().iterator())));
    }

    protected boolean permissionsWillChange(@NotNull PermissionStore permissionStore) {
        Set<Permission> originalPermissions = IteratorUtil.buildSet(getLocalPermissions().iterator());

        Set<Permission> newPermissions = IteratorUtil.buildSet(permissionStore.getLocalPermissionsIterator());

        // True when either side has a permission the other lacks. {A,B} against {B,C} gives {A,C},
        // so the result is true; equal sets give an empty difference and false.
        return !Sets.symmetricDifference(newPermissions, originalPermissions).isEmpty();
    }

    /**
     * Hook for setting additional permission related properties.
     */
    protected void applyAdditionalChangesFromPermissionStore(PermissionStore permissionStore) {
    }

    /**
     * Both reduced getters key copied interval lists by the holder's object id instead of the
     * holder, in stored order.
     */
    protected Map<Long, List<UTC_Interval>> getReducedParentPermissionHolders() {
        return parentPermissionHolders.entrySet().stream()
                .collect(reducedIntervalCollector());
    }

    protected Map<Long, List<UTC_Interval>> getReducedChildPermissionHolders() {
        return childPermissionHolders.entrySet().stream()
                .collect(reducedIntervalCollector());
    }

    /**
     * Shallow per-category copy of the local permissions as plain HashSets; transformPermission is
     * not applied here.
     */
    protected Map<String, Set<Permission>> buildPermissionMap() {
        Map<String, Set<Permission>> permissionsMap = new LinkedHashMap<>();
        permissionsByCategory.entrySet().stream()
                .forEach(entry -> permissionsMap.put(entry.getKey(), new HashSet<>(entry.getValue())));
        return permissionsMap;
    }

    /**
     * Fills the given map, adding this holder's categories and then recursing into every parent
     * whether or not it is active. The sets absorb duplicates reached by several paths. The passed
     * map itself is modified and returned.
     */
    protected Map<String, Set<Permission>> buildDeepPermissionMap(Map<String, Set<Permission>> permissionsMap) {
        permissionsByCategory.entrySet().forEach(entry -> permissionsMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).addAll(entry.getValue()));
        parentPermissionHolders.keySet().forEach(pH -> pH.buildDeepPermissionMap(permissionsMap));

        return permissionsMap;
    }

    /**
     * Identity here. getLocalPermissions, getDeepPermissions and checkGrantsForParent pass every
     * permission through it, so an override changes what they yield.
     */
    protected Permission transformPermission(Permission permission) {
        return permission;
    }

    protected abstract UserActionErrorMessage getErrorMessage(boolean replaceRoles);

    /**
     * Throws IllegalUserActionException with the given message when the current security manager
     * denies editing the users-and-groups workspace. The assert only takes effect with assertions
     * enabled.
     */
    protected void checkUserRoleAuthority(UserActionErrorMessage errorMessage) {
        SecurityManager securityManager = SecurityManager.current();
        assert securityManager != null;
        if (!securityManager.canEditUserAndUserGroupsWorkspace()) {
            throw new IllegalUserActionException(errorMessage.get());
        }
    }

    /**
     * The single permission is checked first, so an ungrantable one throws before anything is
     * stored.
     */
    protected final void verifyAndAddPermission(Permission permission) {
        checkGrantablePermissions(Collections.singleton(permission));
        addPermissionIfFeasible(permission);
    }

    /**
     * Allows granting a permission if possible.
     * By default, the permission is added always. Override for conditional addition.
     *
     * @param permission permission to be added.
     */
    protected void addPermissionIfFeasible(Permission permission) {
        addPermissionInternally(permission);
    }

    /**
     * As written here, this only descends into each child, recursively through the whole subtree,
     * and performs no test by itself. It terminates because addParentChildRelationshipInternally
     * refuses links that would form a cycle.
     */
    void checkPermissionsOnChildren(Collection<Permission> permissions, UserActionErrorMessage errorMessage) {
        for (PermissionHolder permissionHolder : childPermissionHolders.keySet()) {
            permissionHolder.checkPermissionsOnChildren(permissions, errorMessage);
        }
    }

    /**
     * Adds each permission under its category and creates the category set on first use. No
     * checks, no events.
     */
    protected final void addPermissionsInternally(@NotNull Iterable<Permission> permissions) {
        for (Permission permission : permissions) {
            final String permissionCategory = permission.getPermissionCategory();
            permissionsByCategory.computeIfAbsent(permissionCategory, key -> new PersistentHashSet<Permission>()).add(permission);
        }
    }

    protected abstract UserActionErrorMessage getGrantingLoginPermissionErrorMessage();

    /**
     * Clears the permissions internally.
     */
    protected final void clearPermissionsInternally() {
        permissionsByCategory.clear();
    }

    /**
     * @throws IllegalArgumentException if the relationship already exists
     * @throws IllegalUserActionException if the relationship would create a circular reference
     */
    protected static void addParentChildRelationshipInternally(@NotNull PermissionHolder parent, @NotNull PermissionHolder child, @NotNull List<UTC_Interval> interval) {
        // Rejects a link already present on either side. Cycles are refused too: with A parent of
        // B and B parent of C, making C a parent of A calls C.hasParentRecursively(A), which finds
        // B and then A, so it throws.
        if (child.parentPermissionHolders.containsKey(parent) || parent.childPermissionHolders.containsKey(child)) {
            throw new IllegalArgumentException(String.format("Permission holder '%s' (%s) already child of '%s' (%s)", child.getNameData(), child.getObjectID(), parent.getNameData(), parent.getObjectID()));
        }

        if (child.equals(parent) || parent.hasParentRecursively(child)) {
            throw new IllegalUserActionException(UIText.DE("Es liegt ein Zirkelbezug vor. Bitte korrigieren Sie Ihre Eingaben!"));
        }

        // Each side gets its own copy, so the caller's list and the two stored lists are
        // independent of each other.
        final PersistentArrayList<UTC_Interval> parentIntervals = new PersistentArrayList<>(interval);
        final PersistentArrayList<UTC_Interval> childIntervals = new PersistentArrayList<>(interval);

        child.parentPermissionHolders.put(parent, parentIntervals);
        parent.childPermissionHolders.put(child, childIntervals);
    }

    /**
     * Requires an existing link on both sides, then stores one new list, copied from the input, on
     * both ends; the two ends share that list instance.
     */
    protected static void updateParentChildRelationshipInternally(@NotNull PermissionHolder parent, @NotNull PermissionHolder child, @NotNull List<UTC_Interval> interval) {
        if (!child.parentPermissionHolders.containsKey(parent) || !parent.childPermissionHolders.containsKey(child)) {
            throw new IllegalArgumentException(String.format("Permission holder '%s' (%s) is not a child of '%s' (%s)", child.getNameData(), child.getObjectID(), parent.getNameData(), parent.getObjectID()));
        }

        final PersistentArrayList<UTC_Interval> intervals = new PersistentArrayList<>(interval);

        child.parentPermissionHolders.put(parent, intervals);
        parent.childPermissionHolders.put(child, intervals);
    }

    /**
     * Fails unless both sides hold the link, then removes the whole entry with all its intervals
     * from both maps.
     */
    protected static void removeParentChildRelationshipInternally(@NotNull PermissionHolder parent, @NotNull PermissionHolder child) {
        if (!child.parentPermissionHolders.containsKey(parent) || !parent.childPermissionHolders.containsKey(child)) {
            throw new IllegalArgumentException(String.format("Permission holder '%s' (%s) is not a child of '%s' (%s)", child.getNameData(), child.getObjectID(), parent.getNameData(), parent.getObjectID()));
        }

        child.parentPermissionHolders.remove(parent);
        parent.childPermissionHolders.remove(child);
    }

    /**
     * Runs the given update task after the authority check and fires a change event for the permission store.
     *
     * @param updater the update task to be executed
     * @return a value indicating that change has been detected or not
     */
    protected boolean executeChangesOnPermissions(PermissionUpdater updater) {
        // The authority check uses getErrorMessage(false) and runs before the before-store is
        // captured. The edit event is scheduled, and the property change with the before and after
        // stores fires, whether or not the updater reported a change.
        checkUserRoleAuthority(getErrorMessage(false));

        PermissionStore permissionsBefore = createPermissionStore();

        boolean hasChanges = updater.updatePermissions();

        scheduleModelEditEvent();
        IdentifiableDependencyManager.current()
                .firePropertyChange(this,
                        DefaultPropertyChangeEvent.createEditEvent(this, "propertyChangePermissionStore", permissionsBefore, createPermissionStore()));

        return hasChanges;
    }

    /**
     * Wraps the execution of changes on the children relationship. Remembers the previous children and fires the change event.
     *
     * @param relationshipChange the task to be executed inside the wrapper
     */
    protected void executeChangesOnChildren(Runnable relationshipChange) {
        // The copy is taken before the change, so the event carries the old map; the new map is
        // rebuilt by getAllChildPermissionHolders when the event fires.
        final Map<PermissionHolder, List<UTC_Interval>> oldChildMap = new HashMap<>(childPermissionHolders);
        relationshipChange.run();

        fireChildrenChanged(oldChildMap);
    }

    /**
     * Wraps the execution of changes on the parents relationship. Remembers the previous parents and fires the change event.
     *
     * @param relationshipChange the task to be executed inside the wrapper
     */
    protected void executeChangesOnParents(Runnable relationshipChange) {
        // Same as executeChangesOnChildren for the parent side, with the old parents copied before
        // the change runs.
        final Map<PermissionHolder, List<UTC_Interval>> oldParentMap = new HashMap<>(parentPermissionHolders);
        relationshipChange.run();

        fireParentsChanged(oldParentMap);
    }

    protected static boolean isSpecialPermissionForAdministrator(Permission permission) {
        // Special means any permission in the "LoginPermissions" category, plus
        // EditAuthenticationOptions. checkGrantablePermissions sends these to
        // checkPermissionsOnChildren when the user can't edit administrative users.
        return "LoginPermissions".equals(permission.getPermissionCategory()) || UserPermissions.EditAuthenticationOptions.equals(permission);
    }

    /**
     * Same climb as the public overload, but it starts from the given holders instead of this
     * holder's active parents. Start holders that are not UserGroups are dropped.
     */
    protected Set<UserGroup> getTransitiveActiveParentPermissionHolders(Set<PermissionHolder> childKeys) {
        return collectUserGroups(childKeys, holder -> {
            if (holder instanceof UserGroup) {
                return Optional.of((UserGroup) holder);
            } else {
                return Optional.empty();
            }
        });
    }

    protected static boolean containsCurrentlyActiveInterval(List<UTC_Interval> intervals) {
        // The current moment is read once, so every interval is tested against the same instant.
        // An empty list yields false.
        final UTC currentMoment = UTC.now();
        return intervals.stream().anyMatch(interval -> interval.contains(currentMoment));
    }

    private static Collector<Map.Entry<PermissionHolder, PersistentList<UTC_Interval>>, ?, Map<Long, List<UTC_Interval>>> reducedIntervalCollector() {
        // Builds a LinkedHashMap from each holder's object id to a copy of its interval list.
        return Collectors.toMap(entry -> entry.getKey().getObjectID(),
                entry -> new ArrayList<>(entry.getValue()),
                (e1, e2) -> e1,
                LinkedHashMap::new);
    }

    private void checkGrantablePermissions(Collection<Permission> grantablePermissions) {
        // Fails fast on the first permission the current user can't grant. The second step runs
        // only for users who can't edit administrative users; it forwards just the special
        // permissions, with this holder's login-grant message, to checkPermissionsOnChildren.
        for (Permission grantablePermission : grantablePermissions) {
            if (!SecurityManager.current().canGrantPermission(grantablePermission)) {
                throw new IllegalUserActionException(UserActionErrorMessage.GRANTING_PERMISSION_ERROR);
            }
        }
        if (!SecurityManager.current().canEditAdministrativeUsers()) {
            checkPermissionsOnChildren(grantablePermissions.stream().filter(PermissionHolder::isSpecialPermissionForAdministrator).collect(Collectors.toSet()), getGrantingLoginPermissionErrorMessage());
        }
    }

    /**
     * Ensures that the changes of a parent list will not allow granting permissions that are not available anymore for the current log in
     * user.
     * <p>
     * Parent lists can change because all parent list is exchanged or a single entry is changed or removed.
     * If an entry changes the parent has to be removed and added again to ensure a fail save check of all permissions.
     *
     * @param parentChanges the new {@link PermissionHolder} with associated {@link UTC_Interval}s
     * @throws IllegalUserActionException if any required permission is not granted
     */
    private void verifyParentChanges(Map<PermissionHolder, List<UTC_Interval>> parentChanges) {
        // The diff runs on a copy of the current parents, so removing and re-adding the link in
        // the CHANGE branch doesn't alter the diff's input. Removing the parent first takes its
        // permissions out of this holder's store, so checkGrantsForParent sees everything the
        // parent would bring; the link is then restored with the old intervals.
        DiffUtil.diff(new HashMap<>(parentPermissionHolders), parentChanges, (triggerParent, entryAction) -> {
            switch (entryAction) {
                case ADD:
                    checkGrantsForParent(triggerParent);
                    break;
                case REMOVE:
                    // ok nothing is loosing permissions after this
                    break;
                case CHANGE:
                    PersistentList<UTC_Interval> oldInterval = parentPermissionHolders.get(triggerParent);
                    removeParentChildRelationshipInternally(triggerParent, this);
                    checkGrantsForParent(triggerParent);
                    addParentChildRelationshipInternally(triggerParent, this, oldInterval);
                    break;
                default:
                    // no change
            }
        });
    }

    /**
     * @param childChanges the new child {@link PermissionHolder}s with associated {@link UTC_Interval}s
     * @throws IllegalUserActionException if any required permission is not granted
     * @see PermissionHolder#verifyParentChanges(Map)
     */
    private void verifyChildChanges(Map<PermissionHolder, List<UTC_Interval>> childChanges) {
        // Same scheme from the parent side: each added or changed child is checked against this
        // holder's deep permissions. For CHANGE, the link is dropped, checked and restored with
        // its old intervals.
        DiffUtil.diff(new HashMap<>(childPermissionHolders), childChanges, (triggerChild, entryAction) -> {
            switch (entryAction) {
                case ADD:
                    triggerChild.checkGrantsForParent(this);
                    break;
                case REMOVE:
                    // ok nothing is loosing permissions after this
                    break;
                case CHANGE:
                    PersistentList<UTC_Interval> oldInterval = childPermissionHolders.get(triggerChild);
                    removeParentChildRelationshipInternally(this, triggerChild);
                    triggerChild.checkGrantsForParent(this);
                    addParentChildRelationshipInternally(this, triggerChild, oldInterval);
                    break;
                default:
                    // no change
            }
        });
    }

    /**
     * Checks all permission in the deep permissions of the parent if the triggering (this) permission holder grants the permission.
     * If a permission is not granted, it's tested if the log in user can grant the permission.
     *
     * @param triggerParent the parent whose deep permissions are checked
     */
    private void checkGrantsForParent(PermissionHolder triggerParent) {
        // The store reflects this holder's current state, so permissions it already grants are
        // ignored. The parent's deep permissions include inactive ancestors. Example: this holder
        // grants {A} and the parent brings {A,B,C}; B and C must each be grantable by the current
        // user, otherwise it throws.
        PermissionStore permissionStore = createPermissionStore();
        Iterable<Permission> deepPermissions = triggerParent.getDeepPermissions(true);

        Set<Permission> modifiedDeepPermissions = IteratorUtil.buildStream(deepPermissions.iterator())
                .map(this::transformPermission)
                .collect(Collectors.toSet());

        List<Permission> permissionsToAdd = new ArrayList<>();

        for (Permission permission : modifiedDeepPermissions) {

            if (!permissionStore.grantsPermission(permission)) {
                permissionsToAdd.add(permission);

                if (!SecurityManager.current().canGrantPermission(permission)) {
                    throw new IllegalUserActionException(UserActionErrorMessage.GRANTING_PERMISSION_ERROR);
                }
            }
        }

        // Only the "LoginPermissions" category is passed on here, not the wider
        // isSpecialPermissionForAdministrator set, and the parent's login-grant message is used.
        if (!SecurityManager.current().canEditAdministrativeUsers()) {
            checkPermissionsOnChildren(permissionsToAdd.stream().filter(permission -> "LoginPermissions".equals(permission.getPermissionCategory())).collect(Collectors.toSet()), triggerParent.getGrantingLoginPermissionErrorMessage());
        }
    }

    private boolean hasParentRecursively(PermissionHolder parent) {
        // Depth-first search over all parents, active or not. It terminates because links that
        // would close a cycle are refused when they are created.
        if (parentPermissionHolders.containsKey(parent)) {
            return true;
        }

        for (PermissionHolder permissionHolder : parentPermissionHolders.keySet()) {
            if (permissionHolder.hasParentRecursively(parent)) {
                return true;
            }
        }

        return false;
    }

    private <T extends PermissionHolder> Set<T> collectUserGroups(Set<PermissionHolder> originalKeySet, Function<PermissionHolder, Optional<T>> typeCheck) {
        // Recursion stops at any holder the typeCheck rejects. A group reachable by several paths
        // is visited once per path, and the HashSet absorbs the duplicates.
        final HashSet<T> userGroups = new HashSet<>();
        for (PermissionHolder holder : originalKeySet) {
            typeCheck.apply(holder).ifPresent(ug -> {
                userGroups.add(ug);
                userGroups.addAll(collectUserGroups(holder.getActiveParentPermissionHolders().keySet(), typeCheck));
            });
        }
        return userGroups;
    }

    protected void addPermissionInternally(Permission permission) {
        // Same effect as addPermissionsInternally for a single permission: the category set is
        // created on first use.
        final String permissionCategory = permission.getPermissionCategory();
        PersistentSet<Permission> permissions = permissionsByCategory.get(permissionCategory);
        if (permissions == null) {
            permissions = new PersistentHashSet<>();
            permissionsByCategory.put(permissionCategory, permissions);
        }
        permissions.add(permission);
    }

    private void fireChildrenChanged(Map<PermissionHolder, List<UTC_Interval>> oldChildMap) {
        // Schedules the model edit event and fires the property change with the old map and a
        // fresh copy of the current one.
        scheduleModelEditEvent();
        PropertyChangeEvent event = DefaultPropertyChangeEvent.createEditEvent(this, PROPERTY_CHILDREN_PERMISSION_HOLDERS_CHANGED, oldChildMap, getAllChildPermissionHolders());
        IdentifiableDependencyManager.current().firePropertyChange(this, event);
    }

    private void fireParentsChanged(Map<PermissionHolder, List<UTC_Interval>> oldParentMap) {
        scheduleModelEditEvent();
        PropertyChangeEvent event = DefaultPropertyChangeEvent.createEditEvent(this, PROPERTY_PARENT_PERMISSION_HOLDERS_CHANGED, oldParentMap, getAllParentPermissionHolders());
        IdentifiableDependencyManager.current().firePropertyChange(this, event);
    }

    // change event types: 1003/1002 for joined groups, 1016/1015 for left groups
    private void fireParentEvents(Set<PermissionHolder> oldActiveParentPermissionHolders, Set<PermissionHolder> activeParentPermissionHolders) {
        // Example: old active {G1,G2}, new {G2,G3}. G3 is new, so this holder gets 1003 and G3
        // gets 1002. G2 is taken out of the working copy. G1 remains, so this holder gets 1016 and
        // G1 gets 1015.
        Set<PermissionHolder> oldUserGroups = new HashSet<>(oldActiveParentPermissionHolders);
        for (PermissionHolder newEntry : activeParentPermissionHolders) {
            if (!oldActiveParentPermissionHolders.contains(newEntry)) {
                ChangeEventService.get().create(this, 1003, new ChangeEventParameter[]{new GroupParameter(newEntry)});
                ChangeEventService.get().create(newEntry, 1002, new ChangeEventParameter[]{new ElementParameter((this))});
            } else {
                oldUserGroups.remove(newEntry);
            }
        }

        for (PermissionHolder removeEntry : oldUserGroups) {
            ChangeEventService.get().create(this, 1016, new ChangeEventParameter[]{new GroupParameter(removeEntry)});
            ChangeEventService.get().create(removeEntry, 1015, new ChangeEventParameter[]{new ElementParameter((this))});
        }
    }

    private void fireChildEvents(Set<PermissionHolder> oldActiveChildPermissionHolders, Set<PermissionHolder> activeChildPermissionHolders) {

        // Same comparison as fireParentEvents with the roles swapped: the child gets the event
        // with a GroupParameter for this holder (1003 or 1016), and this holder gets the one with
        // an ElementParameter for the child (1002 or 1015).
        Set<PermissionHolder> oldUserGroups = new HashSet<>(oldActiveChildPermissionHolders);
        for (PermissionHolder newEntry : activeChildPermissionHolders) {
            if (!oldActiveChildPermissionHolders.contains(newEntry)) {
                ChangeEventService.get().create(newEntry, 1003, new ChangeEventParameter[]{new GroupParameter(this)});
                ChangeEventService.get().create(this, 1002, new ChangeEventParameter[]{new ElementParameter((newEntry))});
            } else {
                oldUserGroups.remove(newEntry);
            }
        }

        for (PermissionHolder removeEntry : oldUserGroups) {
            ChangeEventService.get().create(removeEntry, 1016, new ChangeEventParameter[]{new GroupParameter(this)});
            ChangeEventService.get().create(this, 1015, new ChangeEventParameter[]{new ElementParameter((removeEntry))});
        }

    }

    @Override
    protected LNElement getLNXMLElement(String tagName) {
        // Writes one Category element per category, carrying its name, and under it one Permission
        // element per permission with its XML encoding in permissionData. The version attribute is
        // always PERMISSION_VERSION, so a re-import takes the non-legacy path in
        // loadPermissionsFromXML. The relation elements follow.
        LNElement element = super.getLNXMLElement(tagName, false);

        LNElement permissionsElement = new LNElement("Permissions");
        permissionsElement.setAttribute(PERMISSION_VERSION_ATTRIBUTE, String.valueOf(PERMISSION_VERSION));

        for (Map.Entry<String, PersistentSet<Permission>> categoryEntry : permissionsByCategory.entrySet()) {
            final String category = categoryEntry.getKey();
            final Set<Permission> permissions = categoryEntry.getValue();

            LNElement categoryElement = new LNElement("Category");
            categoryElement.setAttribute("name", XMLUtil.toString(category));

            for (Permission permission : permissions) {
                LNElement child = new LNElement("Permission");
                child.setAttribute("permissionData", Encodings.encodeToXML(permission));

                categoryElement.addChild(child);
            }

            permissionsElement.addChild(categoryElement);
        }

        element.addChild(permissionsElement);

        element.addChild(buildRelationElement("parentPermissionHolders", parentPermissionHolders));
        element.addChild(buildRelationElement("childPermissionHolders", childPermissionHolders));

        return element;
    }

    private LNElement buildRelationElement(String elementName, PersistentMap<PermissionHolder, PersistentList<UTC_Interval>> relations) {
        // Writes one permissionHolder element per interval, not per holder: a holder linked over
        // two intervals yields two elements with the same oid, and a holder with an empty list
        // yields none. The stream is sequential, so the empty combiner is never called.
        return relations.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(membership -> new LNElement("permissionHolder")
                                .setAttribute("oid", "" + entry.getKey().getObjectID())
                                .setAttribute("membership", Encodings.encodeToXML(membership))
                        )
                ).collect(() -> new LNElement(elementName), LNElement::addChild, (e1, e2) -> {});
    }

    private void restorePermissions(LNElement element) {
        // With no Permissions element at all, the two login permissions are granted through the
        // checked path. The method then returns before the relation finalizer is queued.
        LNElement permissionElement = element.getChild("Permissions");
        if (permissionElement == null) {
            verifyAndAddPermission(UserPermissions.LoginPermissions.LoginRichClientPermission);
            verifyAndAddPermission(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission);
            return;
        }
        // Categories are read in document order. "global" is dropped, and an active restore
        // context may claim a category, in which case none of its permissions are read here.
        for (LNElement categoryElement : permissionElement.getChildren("Category")) {
            final String category = XMLUtil.getString(categoryElement, "name");
            if (category.equals("global")) {
                continue;
            }
            // an active XML restore context may take over the handling of the category
            if (UserModelXMLRestoreContext.current().isPresent() && UserModelXMLRestoreContext.current().get().handleElement(this.getObjectID(), categoryElement)) {
                continue;
            }
            for (LNElement permissionElem : categoryElement.getChildren("Permission")) {
                Permission permission;
                // Encoded permissions are decoded directly, and elements without permissionData
                // are built by LegacyPermissionFactory. A decoded
                // "OrganisationElementAccessPermission" is rebuilt as a hierarchy access
                // permission with the same object id, write flag and children flag.
                if (XMLUtil.containsAttribute(permissionElem, "permissionData")) {
                    permission = Encodings.decodeFromXML(XMLUtil.getString(permissionElem, "permissionData"));
                    if (permission.getPermissionCategory().equals("OrganisationElementAccessPermission")) {
                        permission = Permission.createHierarchyAccessPermission(
                                permission.getObjectID(),
                                permission.isWritePermission(),
                                "ConsolidatableHierarchyAccessPermission",
                                permission.isChildrenIncluded()
                        );
                    }
                } else {
                    permission = LegacyPermissionFactory.createPermission(permissionElem);
                }
                // A NIL result from either route is skipped instead of stored.
                if (permission.isNIL()) {
                    continue;
                }

                // Some stored server permissions are expanded. The workspace configuration entry
                // becomes every permission in WorkspaceConfigurationPermissions, and the file
                // server entry becomes the file server and web server permissions. The legacy edit
                // entry is replaced by the shared static instance.
                if (permission.getPermissionCategory().equals("ServerPermissions") &&
                        "WorkspaceConfigurationPermission".equals(permission.getValue())) {
                    UserPermissions.ServerPermissions.WorkspaceConfigurationPermissions.forEach(this::addPermissionInternally);
                    continue;
                }
                if (permission.getPermissionCategory().equals("ServerPermissions") &&
                        "FileServerPermission".equals(permission.getValue())) {
                    addPermissionInternally(UserPermissions.ServerPermissions.FileServerPermission);
                    addPermissionInternally(UserPermissions.ServerPermissions.WebServerPermission);
                    continue;
                }

                if (permission.getPermissionCategory().equals(LEGACY_EDIT_USER_AND_USER_GROUPS.getPermissionCategory()) &&
                        Util.equals(permission.getValue(), LEGACY_EDIT_USER_AND_USER_GROUPS.getValue())) {
                    addPermissionInternally(LEGACY_EDIT_USER_AND_USER_GROUPS);
                    continue;
                }

                addPermissionInternally(permission);
            }
        }
        // Only an attribute of exactly "2" is deferred through the two nested finalizers; any
        // other value, including a missing attribute, loads at once.
        if (String.valueOf(VERSION_TWO).equals(permissionElement.getAttribute(PERMISSION_VERSION_ATTRIBUTE))) {
            // version 2's upgrade needs the whole model and the event sources: it runs after the import's last finalizers
            UserModel.currentFinalizer().addFinalizer(() -> XMLImportFinalizer.current("EventSourceLegacySequence")
                    .addFinalizer(() -> loadPermissionsFromXML(permissionElement, false)));
        } else {
            loadPermissionsFromXML(permissionElement, false);
        }

        // relations are restored later by the model finalizer
        UserModel.currentFinalizer().addFinalizer(() -> {
            // Each oid is resolved through IdentifiableManager, so the referenced holders must be
            // loaded by the time this runs. A missing relation element falls back to an empty map,
            // and putAll adds to whatever the maps already hold.
            parentPermissionHolders.putAll(
                    Optional.ofNullable(element.getChild("parentPermissionHolders"))
                            .map(LNElement::getChildren)
                            .map(this::parseRelations)
                            .orElseGet(Collections::emptyMap)
            );
            childPermissionHolders.putAll(
                    Optional.ofNullable(element.getChild("childPermissionHolders"))
                            .map(LNElement::getChildren)
                            .map(this::parseRelations)
                            .orElseGet(Collections::emptyMap)
            );
        });
    }

    /**
     * Loads the permissions from the given XML element.
     *
     * @param permElement the XML element holding the permissions
     * @param skipLegacy whether adding the legacy permission for old versions is skipped
     */
    void loadPermissionsFromXML(@Nullable LNElement permElement, boolean skipLegacy) {
        // A null element does nothing.
        if (permElement == null) {
            return;
        }

        // A missing attribute gives 0, "1.0" gives 1, and any other value goes through
        // Integer.parseInt, so "3" gives 3; a non-numeric value throws NumberFormatException.
        String permissionVersion = permElement.getAttribute(PermissionHolder.PERMISSION_VERSION_ATTRIBUTE);
        final int version;
        if (permissionVersion == null) {
            version = VERSION_ZERO;
        } else if (permissionVersion.equals("1.0")) {
            version = VERSION_ONE;
        } else {
            version = Integer.parseInt(permissionVersion);
        }

        // For versions 0 and 1, the web client login permission is added through
        // addLegacyPermissions, which throws IllegalStateException once the model root is
        // initialised; skipLegacy suppresses this.
        if (version < VERSION_TWO && !skipLegacy) {
            // older versions always get the web client login permission
            addLegacyPermissions(ISet.of(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission));
        }

        if (version  == VERSION_TWO) {
            // For version 2, if this holder's own LoginPermissions set holds the web client
            // permission, the metadata service records it in the initial state. Then every user
            // group whose local login set holds it is collected by object id, and, if there are
            // any, the ids are passed as a membership test for group join events.
            final Set<Permission> permissionAdded = Set.of(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission);
            final UserMetaDataService userMetaDataService = UserMetaDataService.get();
            Optional.ofNullable(permissionsByCategory.get("LoginPermissions"))
                    .filter(rightSet -> rightSet.contains(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission))
                    .ifPresent(rightSet -> userMetaDataService.addLegacyPermissionsToInitialState(getObjectID(), permissionAdded));

            final Set<Long> userGroupIds = IteratorUtil.buildStream(UserModelHolder.current().getUserModel().getUserGroupIterator())
                    .filter(userGroup -> Optional.ofNullable(userGroup.buildPermissionMap().get("LoginPermissions"))
                            .stream()
                            .anyMatch(rightSet -> rightSet.contains(UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission)))
                    .map(DefaultIdentifiable::getObjectID)
                    .collect(Collectors.toSet());

            if (!userGroupIds.isEmpty()) {
                userMetaDataService.addLegacyPermissionsToGroupJoinEvent(
                        getObjectID(),
                        permissionAdded,
                        userGroupIds::contains);
            }
        }

    }

    /**
     * Elements matched by the legacy oid filter are dropped. The rest are grouped by holder in
     * document order, and each element becomes one interval in that holder's list, so the
     * per-interval elements from buildRelationElement merge back into one list per holder.
     */
    private Map<PermissionHolder, PersistentArrayList<UTC_Interval>> parseRelations(List<LNElement> elements) {
        return elements.stream()
                .filter(lnElem -> !LNConsultantUserLegacy.isLNConsultantUser(lnElem, "oid"))
                .collect(Collectors.groupingBy(
                        lnElem -> {
                            long objectId = XMLUtil.getLong(lnElem, "oid");
                            return (PermissionHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
                        },
                        LinkedHashMap::new,
                        Collectors.mapping(
                                this::parseMembership,
                                PersistentCollectors.toListCollector()
                        )));
    }

    private UTC_Interval parseMembership(LNElement lnElement) {
        try {
            // Older data carries a date interval in "belonging_duration", newer data a UTC
            // interval in "membership". When start and end are the same day, the interval spans
            // that day from TimeOfDay.FIRST to TimeOfDay.LAST. Otherwise the end is exclusive, so
            // day d to day d+5 becomes the first moment of day d to the last moment of day d+4.
            if (XMLUtil.containsAttribute(lnElement, "belonging_duration")) {
                final DateInterval dateInterval = DateInterval.TYPE.decode(lnElement.getAttribute("belonging_duration"));
                if (dateInterval.getStart().equals(dateInterval.getEnd())) {
                    return UTC_Interval.valueOf(
                            UTC.valueOf(dateInterval.getStart(), TimeOfDay.FIRST),
                            UTC.valueOf(dateInterval.getEnd(), TimeOfDay.LAST));
                } else {
                    // convert exclusive to inclusive interval
                    return UTC_Interval.valueOf(
                            UTC.valueOf(dateInterval.getStart(), TimeOfDay.FIRST),
                            UTC.valueOf(dateInterval.getEnd().previous(), TimeOfDay.LAST));
                }

            } else {
                return Encodings.decodeFromXML(lnElement.getAttribute("membership"));
            }
        } catch (DecodingException e) {
            // A decoding failure is logged as fatal and yields UTC_Interval.NIL, which still goes
            // into the holder's interval list.
            Logger.fatal(e);
            return UTC_Interval.NIL;
        }
    }

    // persistence field access; the first three indices belong to the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 2 go to the superclass. Indices 3 to 5 map to parentPermissionHolders,
        // childPermissionHolders and permissionsByCategory in that order, and the getter, setter,
        // name and swap lookups all use this same order.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return parentPermissionHolders;
            case 1:
                return childPermissionHolders;
            case 2:
                return permissionsByCategory;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                parentPermissionHolders = (PersistentMap<PermissionHolder, PersistentList<UTC_Interval>>) value;
                return;
            case 1:
                childPermissionHolders = (PersistentMap<PermissionHolder, PersistentList<UTC_Interval>>) value;
                return;
            case 2:
                permissionsByCategory = (PersistentMap<String, PersistentSet<Permission>>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus the three declared here.
        return 6;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "parentPermissionHolders";
            case 1:
                return "childPermissionHolders";
            case 2:
                return "permissionsByCategory";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the three fields declared here is swapped.
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * These helpers go through the given transaction: the plain pair adds the offset 3 via the
     * change manager, and the swapped pair offsets by super._ln_getFieldCount().
     */
    private Object readFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
    }

    private void writeFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
    }

    private Object readSwappedFieldValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedFieldValue(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

}
