package com.calnolio.user.metadata.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.database.model.UserMetaDataRestoreContext;
import com.calnolio.user.metadata.eventsource.events.EventType;
import com.calnolio.user.metadata.eventsource.events.GroupJoinEvent;
import com.calnolio.user.metadata.eventsource.events.GroupLeaveEvent;
import com.calnolio.user.metadata.eventsource.events.GroupNameChange;
import com.calnolio.user.metadata.eventsource.events.InheritedPermissionChange;
import com.calnolio.user.metadata.eventsource.events.InitialState;
import com.calnolio.user.metadata.eventsource.events.LocalPermissionChange;
import com.calnolio.user.shared.datamodel.PermissionData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.LongStream;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Stores all the relevant events for a single permission holder.
 */
@Persistent
public class EventSource   extends DefaultPersistentObject  implements DefaultObjectGraphMember  {
  private long permissionHolderObjectId;

  private PersistentSet<Long> permissionGroupObjectIDs;

  private PersistentList<Event> events;

  /**
   * The type of permission storage builder used to build the permissions. Defaults to USER when read from XML
   * without a builder type.
   */
  private PermissionStorageBuilder.StorageBuilderType storageBuilderType;

  /**
   * Creates an event source starting with the initial recording of the permissions of a permission holder.
   * @param ownerOid The oid of the owner the event source is created for.
   * @param storageBuilderType The type of permission storage builder being currently used by this permission store.
   * @param initialState The first element which stores the permissions at the time the event source was first created.
   */
  public EventSource(long ownerOid, PermissionStorageBuilder.StorageBuilderType storageBuilderType, InitialState initialState) {

    // The initial state is appended to the empty list, so it is always the first event.
    this(ownerOid, storageBuilderType);

    //Add the current state as the first element
    events.add(initialState);
  }

  public EventSource(long ownerOid, PermissionStorageBuilder.StorageBuilderType storageBuilderType) {
    permissionGroupObjectIDs = new PersistentHashSet<>();
    events = new PersistentArrayList<>();
    this.permissionHolderObjectId = ownerOid;
    this.storageBuilderType = storageBuilderType;
  }

  public EventSource(LNElement xml) {
    permissionGroupObjectIDs = new PersistentHashSet<>();
    events = new PersistentArrayList<>();

    permissionHolderObjectId = XMLUtil.getLong(xml, "userOID");

    // If no type is provided or legacy, set it to USER
    if (!XMLUtil.containsAttribute(xml, "builderType"))
      storageBuilderType = PermissionStorageBuilder.StorageBuilderType.USER;
    else
      storageBuilderType = PermissionStorageBuilder.StorageBuilderType.valueOf(XMLUtil.getString(xml, "builderType"));

    //Add all the events
    for (LNElement xmlEvent : xml.getChildren("Event")) {
      // An event without an eventId is rebuilt from its class name. Only id-based events get the
      // restore context's permission updates.
      if (!XMLUtil.containsAttribute(xmlEvent, "eventId")) {
        Event event = EventType.legacyCreateEvent(XMLUtil.getString(xmlEvent, "eventClass"), xmlEvent);
        // Events are appended in document order rather than through addEvent. This keeps the
        // sorted order only because toXML writes them in list order.
        events.add(event);
      } else {
        Event event = EventType.createEvent(XMLUtil.getInteger(xmlEvent, "eventId"), xmlEvent);
        Optional<UserMetaDataRestoreContext> optionalContext = UserMetaDataRestoreContext.current();

        // The updates are applied before the event is added, so the list never holds an event that
        // has not been updated.
        if (optionalContext.isPresent()) {
          optionalContext.get()
              .getEventUpdaters()
              .map(UserMetaDataRestoreContext.EventUpdater::getPermissionUpdateFunctions)
              .forEach(map -> map.forEach(e -> event.handleUpdate(e.key(), e.value())));
        }

        events.add(event);
      }
    }

    //Add all the relevant user groups
    for (LNElement xmlRelevantUserGroup : xml.getChildren("RelevantUserGroup")) {
      // The relevant groups are a set, so repeated oids in the XML collapse into one.
      permissionGroupObjectIDs.add(XMLUtil.getLong(xmlRelevantUserGroup, "oid"));
    }
  }

  //##########################################################
  // Public API
  //##########################################################

  /**
   * Retrieves a read-only list of the events.
   * @return The events.
   */
  public List<Event> getEvents() {
    // This is a live read-only view: later list changes show through it, and the events inside can
    // still be modified.
    return Collections.unmodifiableList(events);
  }

  /**
   * Delegates the addition of a {@link LocalPermissionChange} or {@link InheritedPermissionChange} to the right
   * methods depending on who called this method.
   * @param user who is responsible for the permission change.
   * @param time at which the change was made.
   * @param userGroup in which the permission change happened (the owner itself for a local change)
   * @param addedPerms a {@link Set} of {@link Permission} instances that were added.
   * @param removedPerms a {@link Set} of {@link Permission} instances that were removed.
   */
  public void groupPermissionChangeHappened(IdentifiableView user, UTC time, IdentifiableView userGroup,
                                             Set<Permission> addedPerms, Set<Permission> removedPerms) {
    // An owner changing its own permissions counts as a local change. Any other group's change is
    // inherited.
    if (userGroup.getObjectID() == permissionHolderObjectId) {
      addEvent(new LocalPermissionChange(user, time, addedPerms, removedPerms));
    } else {
      propagateInheritedPermissionChange(user, time, userGroup, addedPerms, removedPerms);
    }
  }

  /**
   * Synchronizes the group join and leave events of the given permission holder path with the given membership
   * intervals. Joins and leaves from now on are reused where possible, otherwise new ones are created.
   *
   * @param responsibleUser who is responsible for the permission change.
   * @param time the time of the change and creation time of the created events.
   * @param permissionHolderPath of the permission holder the join has happened for.
   * @param userGroup in which the permission change happened.
   * @param permissionStore of the permission holder in the user group.
   * @param joins The membership intervals of the permission holder in the user group.
   *
   * @return List of related user group OIDs, which may have been modified during the rebuilding.
   */
  public List<Long> groupEventHappened(IdentifiableView responsibleUser, UTC time, PermissionHolderPath permissionHolderPath,
                                        IdentifiableView userGroup, PermissionStore permissionStore,
                                        Collection<UTC_Interval> joins) {

    // This adds the first OID of the path to the relevant groups, as well as the group itself at
    // the end of the method.
    permissionGroupObjectIDs.add(permissionHolderPath.getOIDs().first().longValue());

    //Grab the number of joins
    long numOfJoins = joins.stream().filter(interval -> interval.contains(time)).count();

    //Grab the number of joins and leaves from our sorted list
    long numOfLocalJoins = events.stream()
        .filter(event -> event.getInEffect().isBefore(time))
        .mapToLong(event -> {
          if (event instanceof GroupJoinEvent)
            return ((GroupJoinEvent )event).getPermissionHolderPath().equals(permissionHolderPath) ? 1 : 0;
          else if (event instanceof GroupLeaveEvent)
            return ((GroupLeaveEvent) event).getPermissionHolderPath().equals(permissionHolderPath) ? -1 : 0;
          else
            return 0;
        })
        .sum();

    //Create queues to store the left over joins and leaves to join with the joins from intervals
    Queue<GroupJoinEvent> unresolvedJoins = new ArrayDeque<>();
    Queue<GroupLeaveEvent> unresolvedLeaves = new ArrayDeque<>();

    // Removal happens after both counts are taken. The local count only looks at events strictly
    // before time, so removing events at or after time does not change it. Removed events are put
    // back through addEvent at their new time. Any still left in the queues at the end are dropped
    // for good.
    Iterator<Event> iter = events.iterator();

    //Free up space for new internal events for the specified permission holder in the correct place if required
    while (iter.hasNext()) {
      Event event = iter.next();

      //Add all of the same group joins to the join queue, which have happened in the future or now
      if (event instanceof GroupJoinEvent) {
        GroupJoinEvent joinEvent = (GroupJoinEvent) event;

        if (joinEvent.getPermissionHolderPath().equals(permissionHolderPath) && !joinEvent.getInEffect().isBefore(time)) {
          iter.remove();
          unresolvedJoins.add(joinEvent);
        }
      }

      //Add all of the same group leaves to the leave queue, which have happened in the future or now
      if (event instanceof GroupLeaveEvent) {
        GroupLeaveEvent leaveEvent = (GroupLeaveEvent) event;

        if (leaveEvent.getPermissionHolderPath().equals(permissionHolderPath) && !leaveEvent.getInEffect().isBefore(time)) {
          iter.remove();
          unresolvedLeaves.add(leaveEvent);
        }
      }
    }

    /*
     * Check the consistency of the found number of join/leaves from the group collections with the number found in
     * the local events list.
     */
    if (numOfLocalJoins < numOfJoins) {
      //If there are missing joins right now, create one for every missing join
      LongStream.range(0, numOfJoins - numOfLocalJoins).forEach(i -> addEvent(
          takeOrCreateGroupJoin(unresolvedJoins, responsibleUser, time, time, userGroup,
              permissionHolderPath, permissionStore)));
    } else if (numOfLocalJoins > numOfJoins) {
      //If there are missing leaves right now, create one for every missing leave
      LongStream.range(0, numOfLocalJoins - numOfJoins).forEach(i -> addEvent(
          takeOrCreateGroupLeave(unresolvedLeaves, responsibleUser, time, time, userGroup,
              permissionHolderPath)));
    }

    //Save the missing joins and leaves according to their time in the correct place in the array list
    //Starting with the joins in the group collection
    for (UTC_Interval join : joins) {
      //Join tries to reuse an event from the queue and otherwise it creates a new join
      if (!join.getStart().isNIL() && join.getStart().isAfter(time)) {
        // Only joins strictly after time are placed here. A join at exactly time is already
        // covered by the count correction above.
        addEvent(takeOrCreateGroupJoin(unresolvedJoins, responsibleUser, time, join.getStart(), userGroup,
            permissionHolderPath, permissionStore));
      }

      //Leaves try to use the queue again and otherwise they create a new leave
      if (!join.getEnd().isNIL() && !join.getEnd().isBefore(time)) {
        // A leave at exactly time is still placed, so an interval ending now gets its leave event.
        addEvent(takeOrCreateGroupLeave(unresolvedLeaves, responsibleUser, time, join.getEnd(), userGroup,
            permissionHolderPath));
      }
    }

    permissionGroupObjectIDs.add(userGroup.getObjectID());

    // Returns a copy, so callers cannot change the relevant groups through it.
    return new ArrayList<>(permissionGroupObjectIDs);
  }


  public void addEvent(Event event) {
    // The events list is kept sorted by inEffect, and every reader relies on that order. A new
    // event goes after all events with the same time. For example, with times [1, 2, 2, 3], an
    // event at 2 is inserted at index 3.
    events.add(findInsertIndex(event.getInEffect()), event);
  }

  //##########################################################
  // Package protected API
  //##########################################################

  /**
   * @return The user groups this permission holder is directly or indirectly a member of.
   */
  Set<Long> getRelevantUserGroups() {
    // Returns a copy, so changes to it do not touch the stored set.
    return new HashSet<>(permissionGroupObjectIDs);
  }

  long getOwnerOid() {
    return permissionHolderObjectId;
  }

  /**
   * Called when updating existing user meta data stores to the new format. Uses the {@link InitialState} at the
   * start of the list to add a {@link GroupJoinEvent} for the owner.
   * @param userGroup The user group the owner joins.
   * @param permissionHolderPath Gives permission holder path the owner is part of.
   * @param store Permission store that can build permissions for important times.
   */
  void addLegacyOwnerJoin(IdentifiableView userGroup, PermissionHolderPath permissionHolderPath,
                          PermissionStore store) {
    // The legacy join reuses the initial state's user and times. It is inserted after any events
    // with the same inEffect.
    if (!events.isEmpty() && events.get(0) instanceof InitialState) {
      //Take the first event from the stored array
      Event initialState = events.get(0);

      permissionGroupObjectIDs.add(userGroup.getObjectID());

      //Add a GroupJoinEvent representing the group join for the owner of this store
      addEvent(new GroupJoinEvent(initialState.getResponsibleUser(), initialState.getCreatedAt(),
          initialState.getInEffect(), userGroup, permissionHolderPath, store));

    } else {
      // Without a leading InitialState there is no time for the owner join, so the upgrade cannot
      // proceed.
      throw new IllegalStateException("No legacy event found for owner " + permissionHolderObjectId + "!");
    }
  }

  /**
   * Removes the user group OID from the relevant user groups.
   * @param userGroupOid The user group oid to remove from relevant user groups.
   */
  void removeRelevantUserGroup(long userGroupOid) {
    permissionGroupObjectIDs.remove(userGroupOid);
  }

  /**
   * Adds the {@link LocalPermissionChange} for the given user on the given time.
   * @param responsibleUser who is responsible for the permission change.
   * @param time at which the change was made.
   * @param addedPermissions a {@link Set} of {@link Permission} instances that were added.
   * @param removedPermissions a {@link Set} of {@link Permission} instances that were removed.
   */
  void addLocalPermissionChange(IdentifiableView responsibleUser, UTC time,
                                Set<Permission> addedPermissions, Set<Permission> removedPermissions) {
    addEvent(new LocalPermissionChange(responsibleUser, time, addedPermissions,
        removedPermissions));
  }

  void renameUserGroup(IdentifiableView responsibleUser, UTC createdAt, IdentifiableView userGroup, Name oldName,
                       Name newName) {
    //Add current rename to stack
    addEvent(new GroupNameChange(responsibleUser, createdAt, userGroup, oldName, newName));

    //Find and rename more recent joins and leaves only
    for (int i = events.size() - 1; i >= 0; --i) {
      Event event = events.get(i);

      //If an event is older than the renaming operation, no need to check any older joins and leaves
      if (event.getInEffect().isBefore(createdAt)) {
        break;
      }

      if (event instanceof GroupJoinEvent && (((GroupJoinEvent) event).getUserGroup().equals(userGroup))) {
        ((GroupJoinEvent) event).setUserGroupName(newName);

      } else if (event instanceof GroupLeaveEvent && (((GroupLeaveEvent) event).getUserGroup().equals(userGroup))) {
        ((GroupLeaveEvent) event).setUserGroupName(newName);
      }
    }
  }

  PermissionData getPermissionsAt(UTC at) {
    PermissionStorageBuilder userPermissionStoreBuilder = storageBuilderType.create();

    for (Event event : events) {
      // Events at exactly the given time are still applied, and the loop stops at the first later
      // one. The result depends on applying events in list order.
      if (event.getInEffect().isAfter(at))
        break;

      event.apply(userPermissionStoreBuilder);
    }

    return userPermissionStoreBuilder.build();
  }

  List<Event> getEventsDuring(UTC_Interval interval) {
    List<Event> eventsDuring = new ArrayList<>();

    for (Event event : events) {
      if(interval.contains(event.getInEffect()))
        eventsDuring.add(event);
    }

    // When nothing matches, the list returned is immutable. Otherwise it is a fresh mutable list.
    return eventsDuring.isEmpty() ? Collections.emptyList() : eventsDuring;
  }

  LNElement toXML(String elementName) {
    LNElement xml = new LNElement(elementName);
    xml.setAttribute("userOID", XMLUtil.toString(permissionHolderObjectId));
    // The builder type is written so that reading the XML back does not fall back to USER.
    xml.setAttribute("builderType", XMLUtil.toString(storageBuilderType.name()));

    //Write every event to the xml element
    for (Event event : events)
      xml.addChild(event.toXML("Event"));

    //Write every relevant user group oid to the xml element
    for (Long relevantOid : permissionGroupObjectIDs) {
      LNElement xmlRelevantGroup = new LNElement("RelevantUserGroup");
      xmlRelevantGroup.setAttribute("oid", XMLUtil.toString(relevantOid.longValue()));
      xml.addChild(xmlRelevantGroup);
    }

    return xml;
  }

  //##########################################################
  // Private API
  //##########################################################

  /**
   * @param inEffect The time until when we need to find the corresponding index.
   * @return The insert index depending on the timestamp of an event. (The first event with a greater {@link UTC} wins)
   */
  private int findInsertIndex(UTC inEffect) {
    // This is a linear scan, so each insert costs O(n) in the number of events.
    for (int i = 0; i < events.size(); ++i)
      if (events.get(i).getInEffect().isAfter(inEffect))
        return i;

    return events.size();
  }

  private GroupJoinEvent takeOrCreateGroupJoin(Queue<GroupJoinEvent> unresolvedGroupJoinEvents,
                                               @NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt,
                                               @NotNull UTC inEffect, IdentifiableView userGroup,
                                               PermissionHolderPath permissionHolderPath,
                                               PermissionStore permissionStoreForJoinedUser) {
    // Reusing a queued event keeps the same object and resets only the responsible user, creation
    // time and effective time. The checks below run only with assertions enabled.
    GroupJoinEvent event = unresolvedGroupJoinEvents.poll();

    if (event != null) {
      assert event.getUserGroup().equals(userGroup);
      assert event.getPermissionHolderPath().equals(permissionHolderPath);
      // A reused join must carry exactly the local permissions that the store holds now.
      assert event.getPermissions().equals(
          IteratorUtil.buildSet(permissionStoreForJoinedUser.getLocalPermissionsIterator()));

      event.setResponsibleUser(responsibleUser);
      event.setCreatedAt(createdAt);
      event.setInEffect(inEffect);

      return event;
    }

    return new GroupJoinEvent(responsibleUser, createdAt, inEffect, userGroup, permissionHolderPath,
        permissionStoreForJoinedUser);
  }

  private GroupLeaveEvent takeOrCreateGroupLeave(Queue<GroupLeaveEvent> unresolvedGroupLeaveEvents,
                                                 @NotNull IdentifiableView responsibleUser, @NotNull UTC createdAt,
                                                 @NotNull UTC inEffect, IdentifiableView userGroup,
                                                 PermissionHolderPath permissionHolderPath) {
    GroupLeaveEvent event = unresolvedGroupLeaveEvents.poll();

    if (event != null) {
      assert event.getUserGroup().equals(userGroup);
      assert event.getPermissionHolderPath().equals(permissionHolderPath);

      event.setResponsibleUser(responsibleUser);
      event.setCreatedAt(createdAt);
      event.setInEffect(inEffect);

      return event;
    }

    return new GroupLeaveEvent(responsibleUser, createdAt, inEffect, userGroup, permissionHolderPath);
  }

  /**
   * Counts the joins and leaves of the given user group up to the time of the change. If the owner is a member at
   * that time, an {@link InheritedPermissionChange} is inserted at that position. The change is then applied to all
   * later {@link GroupJoinEvent} instances of that user group.
   *
   * @param responsibleUser who is responsible for the change.
   * @param time at which the change was made.
   * @param userGroup in which the change happened.
   * @param addedPermissions a {@link Set} of {@link Permission} instances that were added.
   * @param removedPermissions a {@link Set} of {@link Permission} instances that were removed.
   */
  private void propagateInheritedPermissionChange(IdentifiableView responsibleUser, UTC time,
                                                  IdentifiableView userGroup, Set<Permission> addedPermissions,
                                                  Set<Permission> removedPermissions) {
    //Count times the propagation should be done
    int idx = 0;
    int timesPropagated = 0;

    //Parse stack until the time the change happened and find out how often the propagation should happen
    for (; idx < events.size(); ++idx) {
      // This counts net membership in userGroup through events up to and including time, over any
      // path. When the loop ends, idx points at the first event after time, which is the same slot
      // findInsertIndex would give.
      Event e = events.get(idx);

      if (e.getInEffect().isAfter(time)) break;

      if (e instanceof GroupJoinEvent) {
        if (((GroupJoinEvent) e).getUserGroup().equals(userGroup)) timesPropagated++;
      } else if (e instanceof GroupLeaveEvent) {
        if (((GroupLeaveEvent) e).getUserGroup().equals(userGroup)) timesPropagated--;
      }
    }

    // This check only runs with assertions enabled. A negative value would mean more leaves than
    // joins for this group before time.
    assert timesPropagated >= 0;

    if (timesPropagated != 0) {
      //Add a marker of inherited permission change in the list
      events.add(idx, new InheritedPermissionChange(responsibleUser, time, time,
          userGroup, addedPermissions, removedPermissions));

      // Skip the marker just inserted so the loop below starts at the first later event.
      idx++;
    }

    //Propagate the permission change
    for (; idx < events.size(); ++idx) {
      if (!(events.get(idx) instanceof GroupJoinEvent)) continue;

      GroupJoinEvent joinEvent = (GroupJoinEvent) events.get(idx);

      // Each later join of this group has its permission set modified in place. Added permissions
      // are applied before removed ones, so a permission in both sets ends up removed.
      if (joinEvent.getUserGroup().equals(userGroup)) {
        Set<Permission> perms = joinEvent.getPermissions();

        //Add the new permissions
        perms.addAll(addedPermissions);

        //Remove old permissions
        perms.removeAll(removedPermissions);
      }
    }
  }
}
