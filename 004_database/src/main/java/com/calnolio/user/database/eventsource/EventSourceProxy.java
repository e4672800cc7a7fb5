/*
 * Keeps one permission holder's change history in step with the group graph above it, by listening
 * to that holder and to each group through which it can inherit permissions. propertyChange sends
 * each event to a handler, and each handler reports to UserMetaDataService along with the acting
 * user's tree node and the current time. Group-membership changes are handled as paths:
 * calculatePermissionHolderPath walks down from a group to the holder, addParentsToPaths extends
 * those paths upward to every ancestor, and notifyPathChanged reports each path with the
 * intersection of its link intervals. relevantUserGroups is the shared state that bounds every
 * walk, and its changes are followed by fireListenerModified.
 */
package com.calnolio.user.database.eventsource;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.eventsource.events.CreatedObjectPermissionPropertyChangeEvent;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.database.util.IntervalUtil;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * a proxy attached to one permission holder
 */
@Persistent
public class EventSourceProxy extends DefaultPersistentObject implements PersistentPropertyChangeListener, DefaultObjectGraphMember {

    /**
     * These values match the case labels in propertyChange, so a renamed constant must be changed
     * there too.
     */
    public static String PROPERTY_CHANGE_PERMISSION_STORE = "propertyChangePermissionStore";
    public static String PROPERTY_CHANGE_USER_GROUP_NAME = "propertyChangeUsergroupName";
    public static String PROPERTY_CHANGE_DATABASE_ACCESS_ROLE = "propertyChangeDatabaseAccessRole";
    public static String PROPERTY_CHANGE_USER_ADMINISTRATION_ROLE = "propertyChangeUserAdministrationRole";

    private static int ZERO_INDEX = 0;
    private static int ONE_INDEX = 1;
    private static int TWO_INDEX = 2;

    /**
     * The holder this proxy reports for; its object ID is the subject of most service calls, and
     * it is the target that ends each downward path.
     */
    private PermissionHolder permissionHolder;
    /**
     * Groups the holder may inherit through; register observes them, and
     * collectPermissionHolderPaths only follows child groups found here.
     */
    private PersistentSet<PermissionHolder> relevantUserGroups = new PersistentHashSet<>();

    /**
     * fireListenerModified is needed because register derives the observed subjects from
     * permissionHolder, which has only just been set.
     */
    public EventSourceProxy(PermissionHolder permissionHolder) {
        this.permissionHolder = permissionHolder;
        fireListenerModified();
    }

    /**
     * Dispatches on the event's property name only; names with no case are ignored.
     */
    @Override
    public void propertyChange(PersistentNotificationKey observed, PropertyChangeEvent event) {
        String propertyName = event.getPropertyName();
        switch (propertyName) {
            case "propertyChangePermissionStore":
                onPermissionStoreChanged(observed, event);
                break;
            // This name has no constant in this class; it carries old and new parent maps, not
            // stores.
            case "parentPermissionHoldersChanged":
                onParentPermissionHoldersChanged(observed, event);
                break;
            case "propertyChangeUsergroupName":
                onUserGroupNameChanged(observed, event);
                break;
            case "propertyChangeDatabaseAccessRole":
                onDatabaseAccessRoleChanged(observed, event);
                break;
            case "propertyChangeUserAdministrationRole":
                onUserAdministrationRoleChanged(observed, event);
                break;
            default:
                break;
        }
    }

    /**
     * The holder is always observed; groups are observed only while they are in
     * relevantUserGroups.
     */
    @Override
    public void register(ListenerRegistrationHelper helper) {
        helper.register(permissionHolder);
        helper.registerAll(relevantUserGroups);
    }

    /**
     * Reacts only to a relevant group other than the holder; any other killed subject is ignored.
     */
    @Override
    public void subjectKilled(PersistentListenerSubject subject) {
        if (subject instanceof UserGroup && !subject.equals(permissionHolder) && relevantUserGroups.contains(subject)) {
            UserMetaDataService service = UserMetaDataService.get();
            TreeDataNode node = currentTreeNode();
            UTC now = UTC.now();

            // determine paths to all groups that could have depended on the given group before it got killed
            Set<AnnotatedPermissionHolderPath> pathsWithoutIntervals = calculatePermissionHolderPath((PermissionHolder) subject);
            // The killed group must still be in relevantUserGroups here, because
            // calculatePermissionHolderPath returns an empty set for groups outside it.
            pathsWithoutIntervals = addParentsToPaths((PermissionHolder) subject, new HashSet<>(), pathsWithoutIntervals);
            for (AnnotatedPermissionHolderPath observerGroupPath : pathsWithoutIntervals) {
                // An empty interval list reports each path through the killed group as no longer
                // active at any time.
                notifyGroupChanged(service, node, now, observerGroupPath, Collections.emptyList());
            }
            service.groupKilled(permissionHolder.getObjectID(), ((PermissionHolder) subject).getObjectID());

            // Removal comes after the notifications, because notifyGroupChanged may add path heads
            // back to the set, and the walks above need the group to still be present.
            relevantUserGroups.remove(subject);
            fireListenerModified();
        }
    }


    @Override
    public void kill() {
        fireListenerKilled();
    }

    /**
     * Ids whose identifiable is not found are skipped; duplicates and groups already present leave
     * the size unchanged, so they fire nothing.
     */
    public void updateRelevantGroups(Collection<Long> groupIds) {
        int sizeBefore = relevantUserGroups.size();
        for (Long groupId : groupIds) {
            try {
                UserGroup group = (UserGroup) IdentifiableManager.current().getIdentifiable(groupId);
                relevantUserGroups.add(group);
            } catch (IdentifiableNotFoundException e) {
                continue;
            }
        }

        if (sizeBefore!=relevantUserGroups.size()) {
            // only fire listener modified, when an actual change occured
            fireListenerModified();
        }
    }

    public Set<AnnotatedPermissionHolderPath> calculatePermissionHolderPath(PermissionHolder group) {
        return calculatePermissionHolderPath(group, null);
    }

    /**
     * The result holds paths from group down to the holder; a non-null watchedLink adds one
     * parent-to-child link as if it already existed in the graph.
     */
    public Set<AnnotatedPermissionHolderPath> calculatePermissionHolderPath(PermissionHolder group, @Nullable MissingLink watchedLink) {
        // A group outside relevantUserGroups yields no paths, even if it is connected to the
        // holder.
        if (relevantUserGroups.contains(group)) {
            return collectPermissionHolderPaths(group, new AnnotatedPermissionHolderPath(), watchedLink);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Returns lastPaths together with every version of them extended up through each ancestor;
     * each path in lastPaths must start with group. Example: with paths {[A,G]} and A's only
     * parent P, the result is {[A,G],[P,A,G]} plus the extensions through P's parents.
     */
    public Set<AnnotatedPermissionHolderPath> addParentsToPaths(PermissionHolder group, Set<AnnotatedPermissionHolderPath> result, Collection<AnnotatedPermissionHolderPath> lastPaths) {
        result.addAll(lastPaths);
        Map<PermissionHolder, List<UTC_Interval>> parents = group.getAllParentPermissionHolders();
        for (Map.Entry<PermissionHolder, List<UTC_Interval>> parentEntry : parents.entrySet()) {
            Set<AnnotatedPermissionHolderPath> commonBranch = new HashSet<>();
            for (AnnotatedPermissionHolderPath currentPath : lastPaths) {
                assert !currentPath.isEmpty();
                assert currentPath.firstOid() == group.getObjectID();
                // The parent is prepended with the future part of its link intervals, so each path
                // entry pairs a group with the intervals of its link to the next element.
                commonBranch.add(currentPath.branch().prepend(parentEntry.getKey().getObjectID(), IntervalUtil.getFutureIntervals(parentEntry.getValue())));
            }
            // The recursion still visits all ancestors when lastPaths is empty, but then adds
            // nothing.
            addParentsToPaths(parentEntry.getKey(), result, commonBranch);
        }
        return result;
    }


    /**
     * Builds paths top-down. Example: the holder U is in G, G is in A, and both groups are
     * relevant. Then collect(A) recurses with [A:A→G], and at G it meets U and adds [A:A→G,
     * G:G→U]. The holder itself is never an entry in a path.
     */
    private Set<AnnotatedPermissionHolderPath> collectPermissionHolderPaths(PermissionHolder group, AnnotatedPermissionHolderPath currentPath, @Nullable MissingLink watchedLink) {
        Map<PermissionHolder, List<UTC_Interval>> children = group.getAllChildPermissionHolders();
        // The watched link is put into the children map only when the walk reaches its parent, so
        // the child is then handled like any real child.
        if (watchedLink != null) {
            if (watchedLink.getParent() == group.getObjectID()) {
                children.put(IdentifiableManager.current().getIdentifiableThrowRuntimeException(watchedLink.getChild()), watchedLink.getIntervals());
            }
        }
        // A group with no children ends the walk without a path.
        if (children.isEmpty()) {
            return Collections.emptySet();
        } else {
            Set<AnnotatedPermissionHolderPath> paths = new HashSet<>();
            for (Map.Entry<PermissionHolder, List<UTC_Interval>> childEntry : children.entrySet()) {
                // Children that are neither the holder nor relevant groups are dropped, so only
                // paths that stay inside relevantUserGroups reach the holder.
                if (childEntry.getKey().equals(permissionHolder)) {
                    // branch: path to the user directly
                    paths.add(currentPath.branch().append(group.getObjectID(), IntervalUtil.getFutureIntervals(childEntry.getValue())));
                } else if (childEntry.getKey() instanceof UserGroup && relevantUserGroups.contains(childEntry.getKey())) {
                    // branch: follow relevant child groups with extended paths
                    paths.addAll(collectPermissionHolderPaths(childEntry.getKey(), currentPath.branch().append(group.getObjectID(), IntervalUtil.getFutureIntervals(childEntry.getValue())), watchedLink));
                }
            }
            return paths;
        }
    }

    /**
     * For a User key, the key's own ID is reported; for a UserGroup key, the holder's ID is
     * reported together with that group's view.
     */
    private void onPermissionStoreChanged(PersistentNotificationKey key, PropertyChangeEvent event) {
        UTC now = UTC.now();
        IdentifiableView treeNode;

        // Permission changes raised when an object is created are attributed to a fixed
        // automatic-change view instead of the current user.
        if (event instanceof CreatedObjectPermissionPropertyChangeEvent) {
            treeNode = new IdentifiableView(UIName.DE("Automatische Änderung"), null);
        } else {
            treeNode = currentTreeNode();
        }

        PermissionStore oldStore = (PermissionStore) event.getOldValue();
        PermissionStore newStore = (PermissionStore) event.getNewValue();

        Set<Permission> oldPermissions = IteratorUtil.buildSet(oldStore.getLocalPermissionsIterator());
        Set<Permission> newPermissions = IteratorUtil.buildSet(newStore.getLocalPermissionsIterator());

        // Common permissions are removed from oldPermissions, so what is left afterwards is the
        // removed set. Example: old {a,b} and new {b,c} give newElements {c} and removedElements
        // {a}.
        Set<Permission> newElements = new HashSet<>();
        for (Permission p : newPermissions) {
            if (!oldPermissions.contains(p)) {
                newElements.add(p);
            } else {
                oldPermissions.remove(p);
            }
        }
        Set<Permission> removedElements = new HashSet<>(oldPermissions);

        UserMetaDataService service = UserMetaDataService.get();
        // Keys that are neither User nor UserGroup report nothing, but the listener is still
        // marked modified.
        if (key instanceof User) {
            if (!newElements.isEmpty() || !removedElements.isEmpty()) {
                service.userPermissionsChanged(treeNode, now, ((User) key).getObjectID(), newElements, removedElements);
            }
            // These casts rely on User events carrying UserPermissionStore values; the
            // hasAllPermissions flag is reported only when it flips.
            UserPermissionStore userOldStore = (UserPermissionStore) oldStore;
            UserPermissionStore userNewStore = (UserPermissionStore) newStore;
            if (userOldStore.hasAllPermissions() != userNewStore.hasAllPermissions()) {
                service.hasAllPermissionsChanged(treeNode, now, permissionHolder.getObjectID(), userNewStore.hasAllPermissions());
            }
        } else if (key instanceof UserGroup) {
            if (!newElements.isEmpty() || !removedElements.isEmpty()) {
                service.userGroupPermissionsChanged(treeNode, now, permissionHolder.getObjectID(), ((UserGroup) key).createIdentifiableView(), newElements, removedElements);
            }
        }

        fireListenerModified();
    }

    /**
     * The key is the holder or a relevant group whose parent map changed. Old parents are handled
     * first and the parents that are new are handled after that.
     */
    private void onParentPermissionHoldersChanged(PersistentNotificationKey key, PropertyChangeEvent event) {
        UserMetaDataService service = UserMetaDataService.get();
        TreeDataNode currentTreeNode = currentTreeNode();
        UTC now = UTC.now();
        Map<PermissionHolder, List<UTC_Interval>> oldParents = (Map<PermissionHolder, List<UTC_Interval>>) event.getOldValue();
        Map<PermissionHolder, List<UTC_Interval>> newParents = (Map<PermissionHolder, List<UTC_Interval>>) event.getNewValue();

        // After the loop, this set holds only the parents that appear in the new map alone.
        Set<PermissionHolder> newParentsUnprocessed = new HashSet<>(newParents.keySet());
        for (Map.Entry<PermissionHolder, List<UTC_Interval>> oldParent : oldParents.entrySet()) {
            Set<AnnotatedPermissionHolderPath> pathsWithoutIntervals;
            // A parent present in both maps is recomputed with the graph as it is, which picks up
            // any changed link intervals.
            if (newParentsUnprocessed.remove(oldParent.getKey())) {
                pathsWithoutIntervals = calculatePermissionHolderPath(oldParent.getKey());
            } else {
                // A parent that was removed gets its link to key back as a MissingLink with no
                // intervals, so the paths through it are still found and reported with an empty
                // interval list for that link.
                pathsWithoutIntervals = calculatePermissionHolderPath(oldParent.getKey(), new MissingLink(oldParent.getKey().getObjectID(), ((PermissionHolder) key).getObjectID(), Collections.emptyList()));
            }
            pathsWithoutIntervals = addParentsToPaths(oldParent.getKey(), new HashSet<>(), pathsWithoutIntervals);

            for (AnnotatedPermissionHolderPath removed : pathsWithoutIntervals) {
                notifyPathChanged(service, currentTreeNode, now, removed);
            }
        }

        // This must come before the path calculation below, which returns nothing for groups
        // outside relevantUserGroups.
        relevantUserGroups.addAll(newParentsUnprocessed);

        for (PermissionHolder newEntry : newParentsUnprocessed) {

            // The new link, with its new intervals, is injected so that paths through it are found
            // whether or not the child map already shows it.
            MissingLink watchedLink = new MissingLink(newEntry.getObjectID(), ((PermissionHolder) key).getObjectID(), newParents.get(newEntry));
            Set<AnnotatedPermissionHolderPath> addedAnnotatedPaths = calculatePermissionHolderPath(newEntry, watchedLink);
            addedAnnotatedPaths = addParentsToPaths(newEntry, new HashSet<>(), addedAnnotatedPaths);

            for (AnnotatedPermissionHolderPath added : addedAnnotatedPaths) {
                notifyPathChanged(service, currentTreeNode, now, added);
            }
        }
        // This also covers the groups that notifyGroupChanged added to relevantUserGroups during
        // the notifications.
        fireListenerModified();
    }

    /**
     * Reports one path using the intersection of all its link intervals.
     */
    private void notifyPathChanged(UserMetaDataService service, TreeDataNode currentTreeNode, UTC now, AnnotatedPermissionHolderPath observerGroupPath) {
        Collection<UTC_Interval> combinedIntervals = intersectIntervals(observerGroupPath);

        notifyGroupChanged(service, currentTreeNode, now, observerGroupPath, combinedIntervals);

    }

    /**
     * The group at the head of the path is reported with its current permission store and then
     * kept relevant, which is how ancestors found by addParentsToPaths join relevantUserGroups.
     */
    private void notifyGroupChanged(UserMetaDataService service, TreeDataNode currentTreeNode, UTC now, AnnotatedPermissionHolderPath observerGroupPath, Collection<UTC_Interval> combinedIntervals) {
        PermissionHolder parent = IdentifiableManager.current().getIdentifiableThrowRuntimeException(observerGroupPath.firstOid());
        service.groupChanged(currentTreeNode, now, permissionHolder.getObjectID(), parent.createIdentifiableView(), observerGroupPath.getPermissionHolderPath(), combinedIntervals, parent.createPermissionStore());

        // only groups that are neither deleted nor being killed stay relevant
        if (!(parent instanceof UserGroup)) {
            return;
        } else {
            if (IdentifiableManager.current().isDeleted(parent.getObjectID())) {
                return;
            }
            if (parent.isKillingInProgress()) {
                return;
            }
        }

        // This does not fire fireListenerModified itself; the callers fire it after their loops.
        relevantUserGroups.add(parent);
    }

    /**
     * Only the global names are compared and reported; the assertion requires the key to be a
     * group.
     */
    private void onUserGroupNameChanged(PersistentNotificationKey key, PropertyChangeEvent event) {
        assert(key instanceof UserGroup);

        UTC now = UTC.now();
        TreeDataNode currentTreeNode = currentTreeNode();

        UserGroup userGroup = (UserGroup) key;
        Name newName = ((NameData) event.getNewValue()).getGlobalName();
        Name oldName = ((NameData) event.getOldValue()).getGlobalName();

        UserMetaDataService.get().groupNameChanged(
                currentTreeNode,
                now,
                permissionHolder.getObjectID(),
                userGroup.createIdentifiableView(),
                oldName,
                newName);
    }

    /**
     * Takes the first entry's list as it is and combines each later list into it with
     * IntervalUtil.multiplyIntervals. Example: [A:I1, G:I2] gives multiplyIntervals(I1, I2). An
     * empty path yields null, which does not happen for paths built by
     * collectPermissionHolderPaths, since each of them has at least one entry.
     */
    private Collection<UTC_Interval> intersectIntervals(AnnotatedPermissionHolderPath observerGroupPath) {
        Collection<UTC_Interval> combinedIntervals = null;
        for (Map.Entry<Long, List<UTC_Interval>> temporalObserverGroupEntry : observerGroupPath) {
            if (combinedIntervals == null) {
                combinedIntervals = temporalObserverGroupEntry.getValue();
            } else {
                combinedIntervals = IntervalUtil.multiplyIntervals(combinedIntervals, temporalObserverGroupEntry.getValue());
            }
        }
        return combinedIntervals;
    }

    /**
     * These events are expected only from the holder itself; only the new role is passed on, and
     * the old value is ignored.
     */
    private void onDatabaseAccessRoleChanged(PersistentNotificationKey key, PropertyChangeEvent event) {
        assert key.equals(permissionHolder);

        UTC now = UTC.now();
        TreeDataNode currentTreeNode = currentTreeNode();

        DatabaseAccessRole newRole = (DatabaseAccessRole) event.getNewValue();

        UserMetaDataService.get()
                .databaseAccessRoleChanged(currentTreeNode, now, permissionHolder.getObjectID(), newRole);
    }

    /**
     * Same pattern as the database access role: this is valid only for the holder, and only the
     * new role is reported.
     */
    private void onUserAdministrationRoleChanged(PersistentNotificationKey key, PropertyChangeEvent event) {
        assert key.equals(permissionHolder);

        UTC now = UTC.now();
        TreeDataNode currentTreeNode = currentTreeNode();

        UserAdministrationRole newRole = (UserAdministrationRole) event.getNewValue();

        UserMetaDataService.get()
                .userAdministrationRoleChanged(currentTreeNode, now, permissionHolder.getObjectID(), newRole);
    }

    /**
     * Changes made with no current user are attributed to a system node with ID -1.
     */
    @NotNull
    public static TreeDataNode currentTreeNode() {
        User currentUser = UserModel.currentUser();
        if (currentUser == null) {
            return new TreeDataNode(-1L, Name.valueOf("System"), null, URIPath.NIL);
        } else {
            return currentUser.createTreeDataNode(Symbol.NIL, RowFormat.FORMAT_CONTENT_BLACK.getRowFormatID());
        }
    }

    /**
     * Persistence accessor by field index: 0 is permissionHolder and 1 is relevantUserGroups. The
     * indexes here must match those in the set, name and swap methods.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0 : return permissionHolder;
            case 1 : return relevantUserGroups;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0 : permissionHolder = (PermissionHolder) value; break;
            case 1 : relevantUserGroups = (PersistentSet<PermissionHolder>) value; break;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * This count must equal the number of indexes handled by the accessor switches.
     */
    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    @Override
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0: return "permissionHolder";
            case 1: return "relevantUserGroups";
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither field is stored as swap data.
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0: return false;
            case 1: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readFieldValue(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeFieldValue(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwapFieldValue(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }


    /**
     * These constructors rebuild the object from a log or snapshot element through the superclass,
     * not from a holder.
     */
    public EventSourceProxy(LogConstructorElement element) {
        super(element);
    }

    public EventSourceProxy(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * A parent-to-child link given by object IDs, which collectPermissionHolderPaths treats as
     * part of the graph when it walks from the parent.
     */
    public static class MissingLink {

        private final long parent;
        private final long child;

        /**
         * The intervals are copied from the constructor argument, so later changes to that list do
         * not reach this link.
         */
        private final List<UTC_Interval> intervals = new ArrayList<UTC_Interval>();

        public MissingLink(long parent, long child, List<UTC_Interval> initialIntervals) {
            this.parent = parent;
            this.child = child;
            intervals.addAll(initialIntervals);
        }

        public long getParent() {
            return parent;
        }

        public long getChild() {
            return child;
        }

        /**
         * Returns the internal list itself, which becomes the child's value in the children map
         * during the path walk.
         */
        List<UTC_Interval> getIntervals() {
            return intervals;
        }
    }
}
