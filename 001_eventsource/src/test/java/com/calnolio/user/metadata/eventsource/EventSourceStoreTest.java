/*
 * Records one user's permission history in an EventSourceStore and checks that the permissions of
 * chosen moments are rebuilt from those events. Each test opens its own in-memory database whose
 * root is a UserMetaDataImdbRoot. All work runs inside one write access, where
 * UserMetaDataImdbRoot.current() gives that root. recordHistory and assertHistory are static
 * helpers with package access, so the same history can be written and checked from several tests.
 */
package com.calnolio.user.metadata.eventsource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.database.eventsource.PermissionHolderPath;
import com.calnolio.user.metadata.eventsource.events.EventType;
import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.period.Time;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.xml.LNElement;

import org.junit.jupiter.api.Test;

class EventSourceStoreTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission LOCAL = Permission.createPermission(false, "ReadBudgets", "Budgets");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");

    private static final IdentifiableView ADMIN = new IdentifiableView(Name.valueOf("Admin"), 1L);
    private static final IdentifiableView USER = new IdentifiableView(Name.valueOf("jdoe"), 10L);
    private static final IdentifiableView GROUP = new IdentifiableView(Name.valueOf("Editors"), 20L);

    /**
     * Truncated to whole seconds, so every time derived from it by whole hours has no sub-second
     * part.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    private static UTC hoursAgo(long hours) {
        return UTC.valueOf(NOW.minus(hours, ChronoUnit.HOURS));
    }

    /**
     * Builds a new mutable map holding only the permission's own category, mapped to a set with
     * just that permission.
     */
    private static Map<String, Set<Permission>> map(Permission permission) {
        Map<String, Set<Permission>> map = new HashMap<>();
        map.put(permission.getPermissionCategory(), Set.of(permission));
        return map;
    }

    /**
     * The history: created 10 hours ago as an observer with READ, LOCAL granted 9 hours ago, a member of a group with
     * WRITE from 8 to 2 hours ago, an editor and administrator since 6 hours ago.
     */
    static void recordHistory(EventSourceStore store) {
        // The user starts as an observer with no user administration access, and READ is its only
        // own permission.
        store.userCreated(ADMIN, hoursAgo(10), USER, DatabaseAccessRole.OBSERVER, UserAdministrationRole.NO_ACCESS,
                new UserPermissionStore(map(READ), DatabaseAccessRole.OBSERVER, false, new UserGroupPermissionStore[0]));
        // The group is created before the membership event that names it by its path.
        store.userGroupCreated(GROUP);
        store.userPermissionsChanged(ADMIN, hoursAgo(9), 10L, Set.of(LOCAL), Set.of());
        // The membership interval runs from 8 to 2 hours ago, and the group store lends WRITE to
        // the user while it holds.
        store.groupChanged(ADMIN, hoursAgo(8), 10L, GROUP, PermissionHolderPath.valueOf(20L),
                List.of(UTC_Interval.valueOf(hoursAgo(8), hoursAgo(2))),
                new UserGroupPermissionStore(map(WRITE), "Editors", new UserGroupPermissionStore[0]));
        // Both roles change at the same moment, 6 hours ago, while the group membership is
        // running.
        store.databaseAccessRoleChanged(ADMIN, hoursAgo(6), 10L, DatabaseAccessRole.EDITOR);
        store.userAdministrationRoleChanged(ADMIN, hoursAgo(6), 10L, UserAdministrationRole.ADMINISTRATOR);
    }

    /**
     * Collects every permission the store reaches, including those of parent group stores, whether
     * or not the role lets them be granted.
     */
    private static Set<Permission> deep(PermissionData data) {
        return IteratorUtil.buildSet(data.getPermissionStore().getDeepPermissionIterator());
    }

    static void assertHistory(EventSourceStore store) {
        // 10 hours ago plus 30 minutes is 9.5 hours ago: after creation but before LOCAL was added
        // 9 hours ago, so only READ is present.
        PermissionData created = store.generatePermissionDataAt(10L, hoursAgo(10).add(Time.valueOf(0, 30, 0)));
        assertEquals(Set.of(READ), deep(created));
        assertEquals(UserAdministrationRole.NO_ACCESS, created.getUserAdministrationRole());

        // At 7 hours ago the user is in the group but is still an observer, so WRITE is in the
        // deep set yet grantsPermission refuses it.
        PermissionData inGroupAsObserver = store.generatePermissionDataAt(10L, hoursAgo(7));
        assertEquals(Set.of(READ, LOCAL, WRITE), deep(inGroupAsObserver));
        assertFalse(inGroupAsObserver.getPermissionStore().grantsPermission(WRITE));

        // At 4 hours ago the editor role set 6 hours ago lets the group's WRITE be granted.
        PermissionData inGroupAsEditor = store.generatePermissionDataAt(10L, hoursAgo(4));
        assertTrue(inGroupAsEditor.getPermissionStore().grantsPermission(WRITE));
        assertEquals(UserAdministrationRole.ADMINISTRATOR, inGroupAsEditor.getUserAdministrationRole());

        // One hour ago the membership had already ended 2 hours ago, so WRITE is gone, while the
        // group still counts among the relevant group OIDs.
        PermissionData afterLeaving = store.generatePermissionDataAt(10L, hoursAgo(1));
        assertEquals(Set.of(READ, LOCAL), deep(afterLeaving));
        assertEquals(Set.of(20L), store.getRelevantUserGroupOIDs(10L));
    }

    @Test
    void thePermissionsOfAMomentAreRebuiltFromTheEvents() {
        // Opens a fresh database whose root is a UserMetaDataImdbRoot built from no XML.
        IMDB imdb = new Database(null).open(Int32.valueOf(93), () -> new UserMetaDataImdbRoot((LNElement) null));
        DatabaseAccess.createWriteAccess("test", "history", () -> {
            EventSourceStore store = UserMetaDataImdbRoot.current().getEventSourceStore();
            recordHistory(store);
            assertHistory(store);
            return null;
        }).execute(imdb);
    }

    @Test
    void anOngoingMembershipIsRecordedWithoutALeave() {
        IMDB imdb = new Database(null).open(Int32.valueOf(96), () -> new UserMetaDataImdbRoot((LNElement) null));
        DatabaseAccess.createWriteAccess("test", "membership", () -> {
            EventSourceStore store = UserMetaDataImdbRoot.current().getEventSourceStore();
            store.userCreated(ADMIN, hoursAgo(2), USER, DatabaseAccessRole.OBSERVER, UserAdministrationRole.NO_ACCESS,
                    new UserPermissionStore(map(READ), DatabaseAccessRole.OBSERVER, false, new UserGroupPermissionStore[0]));
            store.userGroupCreated(GROUP);
            store.groupChanged(ADMIN, hoursAgo(1), 10L, GROUP, PermissionHolderPath.valueOf(20L),
                    List.of(UTC_Interval.valueOf(hoursAgo(1), UTC.NIL)),
                    new UserGroupPermissionStore(map(WRITE), "Editors", new UserGroupPermissionStore[0]));
            // Exports the store to XML and picks the event source of user 10; orElseThrow fails
            // the test if none was written.
            LNElement user = store.toElement("Store").getChildren("EventSource").stream()
                    .filter(source -> "10".equals(source.getAttribute("userOID"))).findFirst().orElseThrow();
            assertFalse(user.getChildren("Event").stream()
                    .anyMatch(event -> String.valueOf(EventType.GROUP_LEAVE_EVENT).equals(event.getAttribute("eventId"))));
            return null;
        }).execute(imdb);
    }
}
