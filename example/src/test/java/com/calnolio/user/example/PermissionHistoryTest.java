/*
 * Checks that a user's permission data can be rebuilt for past moments. Each test runs its changes
 * through step, which records a moment after every write and then waits over a second, so
 * moments.get(i) is the state right after step i. The helper at(i) asks UserMetaDataService for
 * the permission data at that moment of the user whose object ID was stored in userOID. Assertions
 * come after all steps and compare each moment's deep permissions with what the changes so far
 * imply.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.from;
import static com.calnolio.user.example.ExampleFixture.fromNowOn;
import static com.calnolio.user.example.ExampleFixture.hoursFromNow;
import static com.calnolio.user.example.ExampleFixture.professional;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.shared.datamodel.PermissionData;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;

import org.junit.jupiter.api.Test;

class PermissionHistoryTest {

    /**
     * READ and WRITE share the Reports category. WRITE is created with true as its first argument,
     * unlike the other three.
     */
    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission BUDGET = Permission.createPermission(false, "ReadBudgets", "Budgets");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");
    private static final Permission PLAN = Permission.createPermission(false, "ReadPlans", "Plans");

    private final ExampleHost host = new ExampleHost(new ExampleServerConfig());
    /**
     * moments.get(i) is taken right after step i, so at(i) is indexed by step.
     */
    private final List<UTC> moments = new ArrayList<>();
    /**
     * Set inside each test's first step and read by at, so that step must run before any call to
     * at.
     */
    private long userOID;

    /**
     * Runs a step in its own second, so that the moment after it tells it from the next one.
     */
    private void step(Callable<Object> change) throws InterruptedException {
        host.write(change);
        moments.add(UTC.now());
        Thread.sleep(1100);
    }

    private PermissionData at(int step) {
        return host.read(() -> UserMetaDataService.get().generatePermissionDataAt(userOID, moments.get(step)));
    }

    /**
     * Collects every permission reachable through the store's deep iterator, including those
     * reached through groups. At moment 1, for example, WRITE comes from Editors.
     */
    private static Set<Permission> deep(PermissionData data) {
        return IteratorUtil.buildSet(data.getPermissionStore().getDeepPermissionIterator());
    }

    private User anna() {
        return host.userModel().getUser("anna");
    }

    private UserGroup group(String name) {
        return host.userModel().getUserGroup(name);
    }

    @Test
    void thePermissionsOfAnyMomentAreRebuilt() throws Exception {
        step(() -> {
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.OBSERVER);
            userOID = anna.getObjectID();
            anna.addPermission(READ);
            UserGroup editors = ExampleFixture.group("Editors");
            editors.addPermission(WRITE);
            ExampleFixture.group("Planners").addPermission(PLAN);
            ExampleFixture.group("Former").addPermission(BUDGET);
            return null;
        });
        step(() -> {
            // Editors applies from now on, Planners only from two hours ahead, and Former only
            // from three to one hour ago. At the moment after this step only Editors applies.
            anna().setParentPermissionHolders(Map.of(group("Editors"), fromNowOn(),
                    group("Planners"), from(hoursFromNow(2), UTC.NIL),
                    group("Former"), from(hoursFromNow(-3), hoursFromNow(-1))));
            return null;
        });
        step(() -> {
            // Emptying anna's own store removes READ, and Editors now also brings BUDGET.
            group("Editors").addPermission(BUDGET);
            anna().setPermissionStore(new UserPermissionStore(Map.of(), DatabaseAccessRole.OBSERVER, false, new UserGroupPermissionStore[0]));
            return null;
        });
        step(() -> {
            // The rename leaves the membership in place. The switch to EDITOR is the change after
            // which WRITE counts as granted.
            group("Editors").setName(Name.valueOf("Writers"));
            anna().setDatabaseAccessRole(DatabaseAccessRole.EDITOR);
            anna().setUserAdministrationRole(UserAdministrationRole.OBSERVER);
            return null;
        });
        step(() -> {
            // The true argument makes the store grant all permissions. The next step sets it back
            // to false.
            anna().setPermissionStore(new UserPermissionStore(Map.of(), DatabaseAccessRole.EDITOR, true, new UserGroupPermissionStore[0]));
            return null;
        });
        step(() -> {
            anna().setPermissionStore(new UserPermissionStore(Map.of(), DatabaseAccessRole.EDITOR, false, new UserGroupPermissionStore[0]));
            return null;
        });

        // Moment 0 has only anna's own READ, because no group has been joined yet.
        assertEquals(Set.of(READ), deep(at(0)));
        // At moment 1 WRITE is reachable through Editors but not granted while anna's database
        // access role is OBSERVER. Moment 3, after the switch to EDITOR, grants it.
        assertEquals(Set.of(READ, WRITE), deep(at(1)));
        assertFalse(at(1).getPermissionStore().grantsPermission(WRITE));
        assertEquals(Set.of(WRITE, BUDGET), deep(at(2)));
        assertTrue(at(3).getPermissionStore().grantsPermission(WRITE));
        // The administration role in the rebuilt data follows the moment: NO_ACCESS before step 3
        // and OBSERVER from it on.
        assertEquals(UserAdministrationRole.NO_ACCESS, at(2).getUserAdministrationRole());
        assertEquals(UserAdministrationRole.OBSERVER, at(3).getUserAdministrationRole());
        // With the all-permissions flag, moment 4 grants PLAN even though the Planners membership
        // starts only two hours later.
        assertTrue(((UserPermissionStore) at(4).getPermissionStore()).hasAllPermissions());
        assertTrue(at(4).getPermissionStore().grantsPermission(PLAN));
        assertFalse(((UserPermissionStore) at(5).getPermissionStore()).hasAllPermissions());
        assertEquals(Set.of(WRITE, BUDGET), deep(at(5)));
        // The last moment must equal the store built from the live user.
        assertEquals(deep(at(5)), host.read(() -> IteratorUtil.buildSet(anna().createPermissionStore().getDeepPermissionIterator())));
    }

    @Test
    void theChangesOfAnIntervalAreReportedARowEach() throws Exception {
        step(() -> {
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            userOID = anna.getObjectID();
            return null;
        });
        step(() -> {
            anna().addPermission(READ);
            return null;
        });
        step(() -> {
            anna().setDatabaseAccessRole(DatabaseAccessRole.OBSERVER);
            return null;
        });
        // The interval starts after the step that added READ, so only changes after that moment
        // are reported.
        SimpleTableReport report = host.read(() -> UserMetaDataService.get().generatePermissionChangesTableReport(userOID,
                UTC_Interval.valueOf(moments.get(1), UTC.NIL)));
        // The report has two rows whose second cells differ. The first row's third cell is a view
        // named System, and each row has five cells.
        assertEquals(2, report.getRows().size());
        List<String> changes = report.getRows().stream().map(row -> String.valueOf(row.getCells().get(1).getValue()))
                .collect(Collectors.toList());
        assertEquals(2, changes.stream().distinct().count(), changes.toString());
        assertEquals(Name.valueOf("System"), ((IdentifiableView) report.getRows().get(0).getCells().get(2).getValue()).getNameData());
        assertEquals(5, report.getRows().get(0).getCells().size());
    }

    @Test
    void aRenamedGroupKeepsTheHistoryOfItsMembers() throws Exception {
        step(() -> {
            User karl = professional("karl", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            userOID = karl.getObjectID();
            UserGroup audit = ExampleFixture.group("Audit");
            audit.addPermission(READ);
            // karl joins Audit from now on. The next step renames the group and adds WRITE under
            // the new name.
            karl.setParentPermissionHolders(Map.of(audit, fromNowOn()));
            return null;
        });
        step(() -> {
            group("Audit").setName(Name.valueOf("Revision"));
            group("Revision").addPermission(WRITE);
            return null;
        });
        step(() -> {
            host.userModel().getUser("karl").setParentPermissionHolders(Map.of());
            return null;
        });
        // After the rename the membership still counts, together with the permission added under
        // the new name. Once karl's memberships are cleared, nothing is left.
        assertEquals(Set.of(READ, WRITE), deep(at(1)));
        assertEquals(Set.of(), deep(at(2)));
    }

    @Test
    void aDeletedGroupStaysInTheHistory() throws Exception {
        step(() -> {
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            userOID = anna.getObjectID();
            UserGroup editors = ExampleFixture.group("Editors");
            editors.addPermission(READ);
            anna.setParentPermissionHolders(Map.of(editors, fromNowOn()));
            return null;
        });
        long editorsOID = host.read(() -> group("Editors").getObjectID());
        // Before deletion, the group is among the user's relevant groups.
        assertEquals(Set.of(editorsOID), host.read(() -> UserMetaDataService.get().getRelevantUserGroupOIDs(userOID)));
        step(() -> {
            group("Editors").kill();
            return null;
        });
        // The deleted group's READ still shows at moment 0, and nothing is left after the kill.
        assertEquals(Set.of(READ), deep(at(0)));
        assertEquals(Set.of(), deep(at(1)));
    }
}
