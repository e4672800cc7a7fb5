/*
 * Covers users, groups and folders of the user model inside ExampleHost writes. It tests lookup,
 * creation rights, time-bound memberships and their change log, undoing of refused work, grantable
 * permissions, licence checks on roles, deletion and the session user. Tests act under the host's
 * default session until host.actAs switches to another session user. After the switch, the same
 * calls are checked against that user's rights. A second ExampleHost has its own database, which
 * one test uses to show that object IDs repeat there while change log entries do not.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.from;
import static com.calnolio.user.example.ExampleFixture.fromNowOn;
import static com.calnolio.user.example.ExampleFixture.group;
import static com.calnolio.user.example.ExampleFixture.hoursFromNow;
import static com.calnolio.user.example.ExampleFixture.professional;
import static com.calnolio.user.example.ExampleFixture.rootGroupFolder;
import static com.calnolio.user.example.ExampleFixture.rootUserFolder;
import static com.calnolio.user.example.ExampleFixture.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.License;
import com.calnolio.permission.GrantablePermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserActionErrorMessage;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.server.DatabaseUserSessionHolder;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.misc.UserPermissions;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.string.ModelKey;

import org.junit.jupiter.api.Test;

class UsersAndGroupsTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");

    private final ExampleHost host = new ExampleHost(new ExampleServerConfig());

    /**
     * Drains an iterator into a list in iteration order, so the model's iterators can be compared
     * with List.of.
     */
    private static <T> List<T> list(Iterator<T> iterator) {
        List<T> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test
    void usersAndGroupsAreCreatedInFoldersAndFound() {
        host.write(() -> {
            UserModel model = host.userModel();
            // Folders are placed under the root folders before a user and a group are moved into
            // them.
            UserFolder sales = new UserFolder(Name.valueOf("Sales"));
            sales.setParent(rootUserFolder());
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            anna.setParent(sales);
            UserGroupFolder departments = new UserGroupFolder(Name.valueOf("Departments"));
            departments.setParent(rootGroupFolder());
            UserGroup controlling = group("Controlling");
            controlling.setParent(departments);

            // Name lookup ignores case, so ANNA and controlling find the objects created as anna
            // and Controlling.
            assertSame(anna, model.getUser("ANNA"));
            assertSame(anna, model.getUserByEmail("anna@example.org"));
            // findUserByNameOrEmail accepts either the address or the name.
            assertSame(anna, model.findUserByNameOrEmail("anna@example.org"));
            assertSame(anna, model.findUserByNameOrEmail("anna"));
            // findUserByNameAndEmail needs both to match, and a different address gives an empty
            // Optional.
            assertEquals(Optional.of(anna), model.findUserByNameAndEmail("anna", "anna@example.org"));
            assertEquals(Optional.empty(), model.findUserByNameAndEmail("anna", "other@example.org"));
            assertSame(controlling, model.getUserGroup("controlling"));
            assertNull(model.getUser("bob"));
            // The iterators return just anna and Controlling.
            assertEquals(List.of(anna), list(model.getUserIterator()));
            assertEquals(List.of(controlling), list(model.getUserGroupIterator()));
            return null;
        });
    }

    @Test
    void creatingNeedsTheRightAndAFreeName() {
        host.write(() -> {
            User observer = professional("olga", UserAdministrationRole.OBSERVER, DatabaseAccessRole.OBSERVER);
            group("Controlling");
            // Names are unique regardless of case: OLGA clashes with olga, and the message names
            // the rejected name. A second group named Controlling is refused too.
            IllegalUserActionException taken = assertThrows(IllegalUserActionException.class,
                    () -> professional("OLGA", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS));
            assertTrue(taken.getMessage().contains("OLGA"));
            assertThrows(IllegalUserActionException.class, () -> group("Controlling"));

            // As olga, whose administration role is OBSERVER, creating a user fails with
            // CREATE_USER_ERROR, and creating a group fails as well.
            host.actAs(observer.getSessionUser());
            IllegalUserActionException refused = assertThrows(IllegalUserActionException.class,
                    () -> professional("paul", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS));
            assertEquals(UserActionErrorMessage.CREATE_USER_ERROR.get().toString(), refused.getMessage());
            assertThrows(IllegalUserActionException.class, () -> group("Sales"));
            return null;
        });
    }

    @Test
    void membershipsHoldForTheirIntervalsAndAreRecorded() {
        // The write returns anna's object ID so the second host can compare against it.
        long annaOID = host.write(() -> {
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            UserGroup current = group("Current");
            UserGroup future = group("Future");
            UserGroup parent = group("Parent");
            current.setParentPermissionHolders(Map.of(parent, fromNowOn()));
            // Current applies from now on and Future only from two hours ahead, while Current
            // itself has Parent above it.
            anna.setParentPermissionHolders(Map.of(current, fromNowOn(), future, from(hoursFromNow(2), UTC.NIL)));

            // The set of all holders includes Future, while the active set does not. The
            // transitive set adds Parent through Current, and Future lists anna as a child with no
            // active child yet.
            assertEquals(Set.of(current, future), anna.getAllParentPermissionHolders().keySet());
            assertEquals(Set.of(current), anna.getActiveParentPermissionHolders().keySet());
            assertEquals(Set.of(current, parent), anna.getTransitiveActiveParentPermissionHolders());
            assertEquals(Set.of(anna), future.getAllChildPermissionHolders().keySet());
            assertTrue(future.getActiveChildPermissionHolders().isEmpty());

            // Parent already lies above Current, so making Current its parent would close a cycle.
            // The change is refused with a message naming the circular reference.
            IllegalUserActionException circular = assertThrows(IllegalUserActionException.class,
                    () -> parent.setParentPermissionHolders(Map.of(current, fromNowOn())));
            assertTrue(circular.getMessage().contains("Zirkelbezug"));

            // After these membership changes the change log holds an entry of type 1003 for anna
            // and one of type 1002 for Current.
            assertTrue(ChangeEventService.get().getEntries(anna.getObjectID()).stream().anyMatch(e -> e.getEventTypeID() == 1003));
            assertTrue(ChangeEventService.get().getEntries(current.getObjectID()).stream().anyMatch(e -> e.getEventTypeID() == 1002));
            // The relevant groups include Future although it is not active yet, and Parent, which
            // is reached only through Current.
            assertEquals(Set.of(current.getObjectID(), future.getObjectID(), parent.getObjectID()),
                    UserMetaDataService.get().getRelevantUserGroupOIDs(anna.getObjectID()));

            // Clearing Parent's children removes Current's link to it, so anna's transitive set
            // shrinks to Current.
            parent.setChildPermissionHolders(Map.of());
            assertEquals(Set.of(current), anna.getTransitiveActiveParentPermissionHolders());
            return anna.getObjectID();
        });
        // the change log is kept per database: the first user of another one has anna's object ID, not her entries
        new ExampleHost(new ExampleServerConfig()).write(() -> {
            User carl = professional("carl", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            assertEquals(annaOID, carl.getObjectID());
            assertEquals(List.of(), ChangeEventService.get().getEntries(carl.getObjectID()));
            return null;
        });
    }

    @Test
    void aRefusedChangeLeavesNothingBehind() {
        host.write(() -> {
            User admin = professional("adam", UserAdministrationRole.ADMINISTRATOR, DatabaseAccessRole.EDITOR);
            // adam may grant only READ in the Reports category.
            admin.setGrantablePermissionStore(new GrantablePermissionStore(Map.of("Reports", Set.of(READ)), false));
            User rolf = professional("rolf", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            rolf.addPermission(READ);
            rolf.addPermission(WRITE);
            group("Zukunft");
            group("Lager").setParentPermissionHolders(Map.of(group("Kern"), fromNowOn()));
            return null;
        });
        // actAs is called outside any write, and the session it sets holds for the following
        // writes until it is changed again.
        host.actAs(host.read(() -> host.userModel().getUser("adam").getSessionUser()));
        // The new store holds only READ and so drops WRITE, which adam's grantable store lacks.
        // The write is therefore refused with GRANTING_PERMISSION_ERROR.
        IllegalUserActionException notGrantable = assertThrows(IllegalUserActionException.class, () -> host.write(() -> {
            host.userModel().getUser("rolf").setPermissionStore(new UserPermissionStore(Map.of("Reports", Set.of(READ)),
                    DatabaseAccessRole.EDITOR, false, new UserGroupPermissionStore[0]));
            return null;
        }));
        assertEquals(UserActionErrorMessage.GRANTING_PERMISSION_ERROR.get().toString(), notGrantable.getMessage());
        host.actAs(SessionUser.createMasterAndEditor());
        assertThrows(IllegalUserActionException.class, () -> host.write(() -> {
            // Insertion order puts Zukunft, a valid parent, ahead of Lager. Lager already has Kern
            // as its parent, so adding it closes a cycle.
            Map<PermissionHolder, List<UTC_Interval>> parents = new LinkedHashMap<>();
            parents.put(host.userModel().getUserGroup("Zukunft"), fromNowOn());
            parents.put(host.userModel().getUserGroup("Lager"), fromNowOn());
            host.userModel().getUserGroup("Kern").setParentPermissionHolders(parents);
            return null;
        }));
        // the change log drops what the failed access logged, as the IMDB does
        assertThrows(IllegalStateException.class, () -> host.write(() -> {
            host.userModel().getUser("rolf").setParentPermissionHolders(Map.of(host.userModel().getUserGroup("Zukunft"), fromNowOn()));
            throw new IllegalStateException("the host's work fails");
        }));
        // After the three failed writes rolf keeps READ and WRITE and has no logged change. Kern
        // has no parents, so the Zukunft entry was not kept either.
        host.read(() -> {
            assertEquals(Set.of(READ, WRITE), IteratorUtil.buildSet(host.userModel().getUser("rolf").getLocalPermissions().iterator()));
            assertTrue(host.userModel().getUserGroup("Kern").getAllParentPermissionHolders().isEmpty());
            assertEquals(List.of(), ChangeEventService.get().getEntries(host.userModel().getUser("rolf").getObjectID()));
            return null;
        });
    }

    @Test
    void permissionsAreGrantedOnlyAsFarAsTheSessionMay() {
        host.write(() -> {
            User admin = professional("adam", UserAdministrationRole.ADMINISTRATOR, DatabaseAccessRole.EDITOR);
            admin.setGrantablePermissionStore(new GrantablePermissionStore(Map.of("Reports", Set.of(READ)), false));
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            UserGroup editors = group("Editors");
            editors.addPermission(WRITE);
            anna.addPermission(READ);
            anna.setParentPermissionHolders(Map.of(editors, fromNowOn()));

            // WRITE comes through Editors, so the store grants it but not directly.
            // getDeepPermissions(false) lists both READ and WRITE.
            UserPermissionStore store = anna.createPermissionStore();
            assertTrue(store.grantsPermission(WRITE));
            assertFalse(store.grantsPermissionDirectly(WRITE));
            assertEquals(Set.of(READ, WRITE), IteratorUtil.buildSet(anna.getDeepPermissions(false).iterator()));
            UserGroupPermissionStore groupStore = editors.createPermissionStore();
            assertEquals("Editors", groupStore.getGroupName());

            // Replacing anna's store with one built from an empty map removes her local READ.
            anna.setPermissionStore(new UserPermissionStore(Map.of(), DatabaseAccessRole.EDITOR, false, new UserGroupPermissionStore[0]));
            assertFalse(IteratorUtil.buildSet(anna.getLocalPermissions().iterator()).contains(READ));

            // As adam, READ can be added back because his grantable store holds it, but adding
            // WRITE is refused.
            host.actAs(admin.getSessionUser());
            anna.addPermission(READ);
            IllegalUserActionException refused = assertThrows(IllegalUserActionException.class, () -> anna.addPermission(WRITE));
            assertEquals(UserActionErrorMessage.GRANTING_PERMISSION_ERROR.get().toString(), refused.getMessage());
            return null;
        });
    }

    @Test
    void rolesAreCheckedAgainstTheLicence() {
        host.write(() -> {
            User anna = professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.OBSERVER);
            // anna is a professional, so MASTER and EDITOR are accepted, and the log entry shows
            // the new administration role key.
            anna.setUserAdministrationRole(UserAdministrationRole.MASTER);
            anna.setDatabaseAccessRole(DatabaseAccessRole.EDITOR);
            assertEquals(UserAdministrationRole.MASTER, anna.getUserAdministrationRole());
            assertTrue(ChangeEventService.get().getEntries(anna.getObjectID()).toString().contains(": 1042 [userAdministrationRoleKey=MASTER]"));

            // For a user of type USER the licence is checked. Raising the database access role to
            // EDITOR throws with EDITOR as the overdraft role and leaves NO_ACCESS in place.
            User bob = user("bob", UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS);
            LicenseViolationException violation = assertThrows(LicenseViolationException.class,
                    () -> bob.setDatabaseAccessRole(DatabaseAccessRole.EDITOR));
            assertEquals(List.of(DatabaseAccessRole.EDITOR), violation.getOverdraftRoles());
            assertEquals(DatabaseAccessRole.NO_ACCESS, bob.getDatabaseAccessRole());
            // Creating such a user with the OBSERVER administration role is refused the same way.
            assertThrows(LicenseViolationException.class,
                    () -> user("carl", UserType.USER, UserAdministrationRole.OBSERVER, DatabaseAccessRole.NO_ACCESS));
            return null;
        });
    }

    @Test
    void aLicenceWithSeatsCarriesFreeSeatsToTheNextRole() {
        ExampleHost licensed = new ExampleHost(new ExampleServerConfig() {
            @Override
            public License getLicense() {
                // Under this licence one USER may take each observer role below, and a second user
                // taking the same role is refused.
                return License.withSeats(0, 1, 0, 1, 0, 0, false);
            }
        });
        licensed.write(() -> {
            // the free administrator seat is carried to the observers
            user("olga", UserType.USER, UserAdministrationRole.OBSERVER, DatabaseAccessRole.NO_ACCESS);
            assertThrows(LicenseViolationException.class,
                    () -> user("oskar", UserType.USER, UserAdministrationRole.OBSERVER, DatabaseAccessRole.NO_ACCESS));
            // the free editor seat is carried to the database observers, but not to the user administration
            user("emil", UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.OBSERVER);
            assertThrows(LicenseViolationException.class,
                    () -> user("erik", UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.OBSERVER));
            return null;
        });
    }

    @Test
    void deletingAGroupEndsItsMembershipsAndTheLastMasterStays() {
        host.write(() -> {
            User anna = professional("anna", UserAdministrationRole.MASTER, DatabaseAccessRole.EDITOR);
            UserGroup editors = group("Editors");
            anna.setParentPermissionHolders(Map.of(editors, fromNowOn()));
            // Deleting the group also removes anna's membership and the group's name lookup.
            editors.kill();
            assertTrue(anna.getAllParentPermissionHolders().isEmpty());
            assertNull(host.userModel().getUserGroup("Editors"));

            // anna is the only master, so deleting her is refused. Once max is created as a second
            // master, her deletion succeeds.
            IllegalUserActionException lastMaster = assertThrows(IllegalUserActionException.class, anna::kill);
            assertEquals(UserActionErrorMessage.DELETE_LAST_MASTER_ERROR.get().toString(), lastMaster.getMessage());
            professional("max", UserAdministrationRole.MASTER, DatabaseAccessRole.EDITOR);
            anna.kill();
            assertNull(host.userModel().getUser("anna"));
            return null;
        });
    }

    @Test
    void deletingAUserEndsItsSession() {
        host.write(() -> {
            User karl = professional("karl", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            ExampleSessionHolder sessions = DatabaseUserSessionHolder.current();
            // Makes karl the current session user, so an active session exists before the kill.
            sessions.setCurrentSessionUserOid(karl.getObjectID());
            ModelKey database = DatabaseAccess.current().getModelKey();
            assertTrue(sessions.hasActiveSession(database, karl.getObjectID()));
            karl.kill();
            assertFalse(sessions.hasActiveSession(database, karl.getObjectID()));
            // no session is left acting, not the master session
            assertFalse(sessions.hasActiveSession(database, 0L));
            return null;
        });
    }

    @Test
    void theSessionUserShowsAndAnswersForTheRoles() {
        host.write(() -> {
            User olga = professional("olga", UserAdministrationRole.OBSERVER, DatabaseAccessRole.EDITOR);
            // olga's tree node marks an observer with editor role and carries a cascading symbol
            // of editor role and certified professional.
            UserTreeDataNode node = (UserTreeDataNode) olga.getSessionUser().createTreeDataNode();
            assertTrue(node.isObserverWithEditorRole());
            assertEquals(Symbol.createCascadingSymbol(List.of(Symbol.USER_ROLE_EDITOR, Symbol.CERTIFIED_PROFESSIONAL)), node.getSymbol());

            host.actAs(olga.getSessionUser());
            // SecurityManager.current reflects the session set by actAs: olga may observe but not
            // edit the user and group workspace.
            SecurityManager session = SecurityManager.current();
            assertTrue(session.canObserveUserAndUserGroupsWorkspace());
            assertFalse(session.canEditUserAndUserGroupsWorkspace());
            // The session answers the rich-client login permission the same way olga's own
            // permission store does.
            assertTrue(session.hasPermission(UserPermissions.LoginPermissions.LoginRichClientPermission) == olga.createPermissionStore()
                    .grantsPermission(UserPermissions.LoginPermissions.LoginRichClientPermission));
            return null;
        });
    }
}
