/*
 * Keeps one persistent EventSource per user or group, keyed by the owner's object ID, and sends
 * permission, role and group events to it. The creation methods (userCreated, userGroupCreated,
 * legacyGroupCreated) put a new source into the map and must run before any change for that ID,
 * because every other public method looks the source up through getEventSource. That lookup throws
 * NoEventSourceFoundException when no source exists. Read methods ask the source for the events in
 * an interval or for PermissionData at a date. toElement and loadFromElement write and read all
 * sources as EventSource child elements, and the legacy methods patch events that are already
 * stored.
 */
package com.calnolio.user.metadata.eventsource;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.metadata.eventsource.PermissionStorageBuilder.StorageBuilderType;
import com.calnolio.user.metadata.eventsource.events.DatabaseAccessRoleChange;
import com.calnolio.user.metadata.eventsource.events.EventType;
import com.calnolio.user.metadata.eventsource.events.GroupJoinEvent;
import com.calnolio.user.metadata.eventsource.events.HasAllPermissionsChange;
import com.calnolio.user.metadata.eventsource.events.InitialState;
import com.calnolio.user.metadata.eventsource.events.LocalPermissionChange;
import com.calnolio.user.metadata.eventsource.events.UserAdministrationRoleChange;
import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public class EventSourceStore extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * Keyed by the owner object ID, which both the creation methods and getEventSource use as the
     * key.
     */
    private PersistentMap<Long, EventSource> eventSources;

    public EventSourceStore() {
        this.eventSources = new PersistentHashMap<>();
    }

    /**
     * Seeds the user's source with an InitialState built from the creation-time roles and
     * permissions and tags it with StorageBuilderType.USER.
     */
    public void userCreated(IdentifiableView responsibleUser, UTC userCreationTime, IdentifiableView createdUser, DatabaseAccessRole databaseAccessRole, UserAdministrationRole userAdministrationRole, UserPermissionStore permissions) {
        eventSources.put(createdUser.getObjectID(), new EventSource(createdUser.getObjectID(), StorageBuilderType.USER,
                InitialState.createInitialStateForUser(responsibleUser, userCreationTime, databaseAccessRole, userAdministrationRole, permissions)));
    }

    /**
     * Unlike legacyGroupCreated, this stores the group's source with no initial state event.
     */
    public void userGroupCreated(IdentifiableView createdGroup) {
        eventSources.put(createdGroup.getObjectID(), new EventSource(createdGroup.getObjectID(), StorageBuilderType.USER_GROUP));
    }

    public void legacyGroupCreated(IdentifiableView responsibleUser, UTC groupCreationTime, IdentifiableView createdGroup, PermissionStore permissions) {
        eventSources.put(createdGroup.getObjectID(), new EventSource(createdGroup.getObjectID(), StorageBuilderType.USER_GROUP,
                InitialState.createInitialStateForGroup(responsibleUser, groupCreationTime, permissions)));
    }

    /**
     * The event goes into the relevant user's source, not the group's own source; the group enters
     * only as the view and the holder path.
     */
    public void groupChanged(IdentifiableView responsibleUser, @NotNull UTC changeTime, long relevantUser, IdentifiableView userGroup, PermissionHolderPath permissionHolderPath, Collection<UTC_Interval> intervals, PermissionStore permissions) {
        getEventSource(relevantUser).groupEventHappened(responsibleUser, changeTime, permissionHolderPath, userGroup, permissions, intervals);
    }

    /**
     * Acts on the user's source, identifying the group only by its ID.
     */
    public void groupKilled(long relevantUser, long groupID) {
        getEventSource(relevantUser).removeRelevantUserGroup(groupID);
    }

    public void legacyAddGroup(long relevantUser, IdentifiableView userGroup, PermissionHolderPath permissionHolderPath, PermissionStore permissions) {
        getEventSource(relevantUser).addLegacyOwnerJoin(userGroup, permissionHolderPath, permissions);
    }

    /**
     * Legacy changes are attributed to a view named Legacy whose second argument is null. The RSet
     * is converted to a JDK Set, and nothing is revoked.
     */
    public void legacyAddPermission(long relevantUser, UTC time, RSet<Permission> permissions) {

        IdentifiableView responsibleUserAsView = new IdentifiableView(UIName.GLOBAL("Legacy"), null);
        getEventSource(relevantUser).addLocalPermissionChange(responsibleUserAsView, time,
                JdkCollectionBridge.asJdkSet(permissions), Collections.emptySet());
    }

    /**
     * Same attribution as legacyAddPermission, but the permissions are recorded as a change to the
     * given group within the user's source.
     */
    public void legacyAddGroupPermission(long relevantUser, UTC time, IdentifiableView userGroup, RSet<Permission> permissions) {

        IdentifiableView responsibleUserAsView = new IdentifiableView(UIName.GLOBAL("Legacy"), null);
        getEventSource(relevantUser).groupPermissionChangeHappened(responsibleUserAsView, time,
                userGroup, JdkCollectionBridge.asJdkSet(permissions), Collections.emptySet());
    }

    public void userPermissionsChanged(IdentifiableView responsibleUser, UTC changeTime, long relevantUser, Set<Permission> addedPermissions, Set<Permission> revokedPermissions) {
        getEventSource(relevantUser).addLocalPermissionChange(responsibleUser, changeTime, addedPermissions, revokedPermissions);
    }

    public void userGroupPermissionsChanged(IdentifiableView responsibleUser, UTC changeTime, long relevantUser, IdentifiableView userGroup, Set<Permission> addedPermissions, Set<Permission> revokedPermissions) {
        getEventSource(relevantUser).groupPermissionChangeHappened(responsibleUser, changeTime, userGroup, addedPermissions, revokedPermissions);
    }

    /**
     * The same changeTime fills both time parameters of the event; the role-change methods below
     * do the same.
     */
    public void hasAllPermissionsChanged(IdentifiableView responsibleUser, UTC changeTime, long relevantUser, boolean hasAllPermissions) {
        getEventSource(relevantUser).addEvent(new HasAllPermissionsChange(responsibleUser, changeTime, changeTime, hasAllPermissions));
    }

    public void databaseAccessRoleChanged(IdentifiableView responsibleUser, UTC changeTime, long relevantUser, DatabaseAccessRole role) {
        getEventSource(relevantUser).addEvent(new DatabaseAccessRoleChange(responsibleUser, changeTime, changeTime, role));
    }

    public void userAdministrationRoleChanged(IdentifiableView responsibleUser, UTC changeTime, long relevantUser, UserAdministrationRole role) {
        getEventSource(relevantUser).addEvent(new UserAdministrationRoleChange(responsibleUser, changeTime, changeTime, role));
    }

    public void groupNameChanged(@NotNull IdentifiableView responsibleUser, @NotNull UTC changeTime, long relevantUser,
                                 @NotNull IdentifiableView userGroup, @NotNull Name oldName, @NotNull Name newName) {
        getEventSource(relevantUser).renameUserGroup(responsibleUser, changeTime, userGroup, oldName, newName);
    }

    /**
     * Throws NoEventSourceFoundException for an unknown oid, as every lookup here does.
     */
    public Set<Long> getRelevantUserGroupOIDs(long oid) {
        return getEventSource(oid).getRelevantUserGroups();
    }

    @NotNull
    public SimpleTableReport generatePermissionChangesTableReport(long relevantUser, @NotNull UTC_Interval interval) {
        // Builds a five-column report, German headers, one row per event in the interval; values
        // are added in header order: effective time, event name, responsible user, creation time,
        // details.
        SimpleTableReport report = new SimpleTableReport();
        report.addLeftColumn(UIText.DE("Zeitpunkt der Änderung"));
        report.addLeftColumn(UIText.DE("Änderung"));
        report.addLeftColumn(UIText.DE("Durchgeführt von"));
        report.addLeftColumn(UIText.DE("Durchgeführt am"));
        report.addLeftColumn(UIText.DE("Details"));

        // Row order is the order in which getEventsDuring returns the events.
        for(Event e : getEventSource(relevantUser).getEventsDuring(interval)) {
            final SimpleTableReport.Row row = report.addRow();
            row.addValue(e.getInEffect());
            row.addValue(e.getEventName());
            row.addValue(e.getResponsibleUser());
            row.addValue(e.getCreatedAt());
            row.addValue(e.getEventDetails());
        }

        return report;
    }

    @NotNull
    public PermissionData generatePermissionDataAt(long relevantUser, UTC date) {
        return getEventSource(relevantUser).getPermissionsAt(date);
    }


    /**
     * Package-private; writes each source as an EventSource child, in the map's iteration order.
     */
    LNElement toElement(String tagName) {
        LNElement element = new LNElement(tagName);

        for(EventSource eventSource : eventSources.values()) {
            element.addChild(eventSource.toXML("EventSource"));
        }
        return element;
    }

    /**
     * Each source is stored under the owner OID read back from its own element. The map is not
     * cleared first, so loading into a store that already holds sources adds to them.
     */
    void loadFromElement(@NotNull LNElement element) {
        for(LNElement eventSourceElem : element.getChildren("EventSource")) {
            EventSource eventSource = new EventSource(eventSourceElem);
            eventSources.put(eventSource.getOwnerOid(), eventSource);
        }
    }

    /**
     * A missing source is an error, not an implicit creation, so a change for an unknown ID fails
     * instead of being dropped.
     */
    @NotNull
    private EventSource getEventSource(long ownerOid) {
        final EventSource result = eventSources.get(ownerOid);

        if(result == null) {
            throw new UserMetaDataService.NoEventSourceFoundException("No event source present for user " + ownerOid + "!");
        }

        return result;
    }

    /**
     * Merges legacy permissions into each INITIAL_STATE event of the owner. Only permissions that
     * none of its LocalPermissionChange children already added go into one new
     * LocalPermissionChange, dated and attributed like the initial state. Example: legacy {A, B,
     * C} with a child that added A yields a new child adding {B, C}; if all three were present, no
     * child is added.
     */
    public void addLegacyPermissionsToInitialState(long ownerOID, @NotNull Set<Permission> legacyPermissions) {

        for(Event e : getEventSource(ownerOID).getEvents()) {
            if(e.getEventId() == EventType.INITIAL_STATE) {
                InitialState initialState = (InitialState) e;

                // A copy, so the removals below leave the caller's set unchanged.
                final Set<Permission> permissionsNotSet = new HashSet<>(legacyPermissions);

                initialState.getChildEvents().stream()
                        .filter(LocalPermissionChange.class::isInstance)
                        .map(LocalPermissionChange.class::cast)
                        .forEach(localPermissionChange ->
                        {
                            // Only additions count here; a revocation in a child does not put the
                            // permission back into permissionsNotSet.
                            localPermissionChange.getAddedPermissions().forEach(permissionsNotSet::remove);
                        });

                if(!permissionsNotSet.isEmpty()) {
                    LocalPermissionChange newChange = new LocalPermissionChange(initialState.getResponsibleUser(),
                            initialState.getCreatedAt(), permissionsNotSet, Set.of());
                    initialState.getChildEvents().add(newChange);
                }
            }
        }
    }


    /**
     * Adds all legacy permissions to the permission set of each GROUP_JOIN_EVENT whose group ID
     * the predicate accepts; join events of rejected groups stay unchanged.
     */
    public void addLegacyPermissionsToGroupJoinEvent(long ownerOID, @NotNull Set<Permission> legacyPermissions, @NotNull Predicate<Long> shouldPermissionsBeAdded) {
        for(Event e : getEventSource(ownerOID).getEvents()) {
            if(e.getEventId() == EventType.GROUP_JOIN_EVENT) {
                GroupJoinEvent groupJoinEvent = (GroupJoinEvent) e;
                if(shouldPermissionsBeAdded.test(groupJoinEvent.getUserGroup().getObjectID())) {
                    groupJoinEvent.getPermissions().addAll(legacyPermissions);
                }
            }
        }
    }
}
