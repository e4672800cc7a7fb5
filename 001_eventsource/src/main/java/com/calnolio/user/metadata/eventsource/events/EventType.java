/*
 * Maps numeric event type ids to factories that rebuild Event objects from XML elements, and maps
 * legacy fully qualified class names to those ids. The static initializer fills both tables when
 * the class loads. createEvent resolves an id to its factory, builds the event and, with
 * assertions enabled, checks that the event reports the same id. legacyCreateEvent first
 * normalizes the class name through XMLClassNameConverter, translates it to an id and delegates to
 * createEvent. An unknown id or class name ends in an IllegalStateException.
 */
package com.calnolio.user.metadata.eventsource.events;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.user.metadata.eventsource.Event;

import java.util.HashMap;
import java.util.Map;

import ln.xml.LNElement;

public class EventType {
    /**
     * Filled only by registerEventType. Lookups never add entries, because the mapping function
     * passed to computeIfAbsent always throws.
     */
    private static final Map<Integer, EventType> registry = new HashMap<>();
    /**
     * Holds eight entries. USER_ADMINISTRATION_ROLE_CHANGE has no legacy class name, so it can
     * only be created by numeric id.
     */
    private static final Map<String, Integer> classNameToId = new HashMap<>();

    /**
     * Each event class returns its constant from getEventId, and createEvent asserts this against
     * the requested id.
     */
    public static final int INITIAL_STATE = 1;
    public static final int HAS_ALL_PERMISSIONS_CHANGE = 2;
    public static final int DATABASE_ACCESS_ROLE_CHANGE = 3;
    public static final int LOCAL_PERMISSION_CHANGE = 4;
    public static final int GROUP_JOIN_EVENT = 5;
    public static final int GROUP_LEAVE_EVENT = 6;
    public static final int GROUP_NAME_CHANGE = 7;
    public static final int INHERITED_PERMISSION_CHANGE = 8;
    public static final int USER_ADMINISTRATION_ROLE_CHANGE = 9;

    private final int id;
    private final EventFactory factory;

    private EventType(int id, EventFactory factory) {
        this.id = id;
        this.factory = factory;
    }

    public static Event createEvent(int eventTypeId, LNElement element) {
        Event event = lookupEventType(eventTypeId).factory.createEvent(element);
        assert event.getEventId() == eventTypeId;
        return event;
    }

    public static Event legacyCreateEvent(String eventClassName, LNElement element) {
        String convertedEventClassName = XMLClassNameConverter.convertIfConvertable(eventClassName);
        // computeIfAbsent serves only as a lookup here: a missing name reaches
        // eventIdForClassName, which throws instead of inserting.
        return createEvent(classNameToId.computeIfAbsent(convertedEventClassName, EventType::eventIdForClassName), element);
    }

    private static EventType lookupEventType(int eventTypeId) {
        return registry.computeIfAbsent(eventTypeId, EventType::missingEventType);
    }

    static {
        // Each factory is a constructor reference to a constructor taking an LNElement, such as
        // GroupJoinEvent(LNElement).
        registerEventType(new EventType(INITIAL_STATE, InitialState::new));
        registerEventType(new EventType(HAS_ALL_PERMISSIONS_CHANGE, HasAllPermissionsChange::new));
        registerEventType(new EventType(DATABASE_ACCESS_ROLE_CHANGE, DatabaseAccessRoleChange::new));
        registerEventType(new EventType(LOCAL_PERMISSION_CHANGE, LocalPermissionChange::new));
        registerEventType(new EventType(GROUP_JOIN_EVENT, GroupJoinEvent::new));
        registerEventType(new EventType(GROUP_LEAVE_EVENT, GroupLeaveEvent::new));
        registerEventType(new EventType(GROUP_NAME_CHANGE, GroupNameChange::new));
        registerEventType(new EventType(INHERITED_PERMISSION_CHANGE, InheritedPermissionChange::new));
        registerEventType(new EventType(USER_ADMINISTRATION_ROLE_CHANGE, UserAdministrationRoleChange::new));

        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.InitialState", INITIAL_STATE);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.HasAllPermissionsChange",
                HAS_ALL_PERMISSIONS_CHANGE);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.DatabaseAccessRoleChange",
                DATABASE_ACCESS_ROLE_CHANGE);
        // Legacy names do not always match the current classes: UserPermissionChange maps to the
        // local permission id and GroupPermissionChange maps to the inherited one.
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.UserPermissionChange",
                LOCAL_PERMISSION_CHANGE);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.GroupJoinEvent", GROUP_JOIN_EVENT);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.GroupLeaveEvent", GROUP_LEAVE_EVENT);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.GroupNameChange", GROUP_NAME_CHANGE);
        classNameToId.put("com.calnolio.sarah.database.model.user.eventsource.GroupPermissionChange",
                INHERITED_PERMISSION_CHANGE);
    }

    private static void registerEventType(EventType eventType) {
        EventType previousEventWithTheId = registry.put(eventType.id, eventType);
        // With assertions disabled, a duplicate id silently replaces the earlier registration.
        assert previousEventWithTheId == null : "Event type with id " + eventType.id + " added twice!";
    }

    private static EventType missingEventType(int eventId) {
        throw new IllegalStateException("No event type registered for event id " + eventId);
    }

    private static int eventIdForClassName(String eventClassName) {
        throw new IllegalStateException("No event id registered for class name " + eventClassName);
    }

    /**
     * Matches the XML constructors of the event classes, so the registry can hold them as
     * constructor references.
     */
    @FunctionalInterface
    private interface EventFactory {
        Event createEvent(LNElement element);
    }
}
