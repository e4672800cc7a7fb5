/*
 * Tests that a user model and its metadata survive export and import. Each test builds users,
 * groups, folders and rules in one ExampleHost, exports the model as XML text and the metadata as
 * an element, and builds a second host from them. It then checks in the restored host that names,
 * roles, memberships, permission history, locks and login rules came back, and that the restored
 * model exports to the same text. A third test feeds the import version attributes it must refuse.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.PASSWORD;
import static com.calnolio.user.example.ExampleFixture.from;
import static com.calnolio.user.example.ExampleFixture.fromNowOn;
import static com.calnolio.user.example.ExampleFixture.group;
import static com.calnolio.user.example.ExampleFixture.hoursFromNow;
import static com.calnolio.user.example.ExampleFixture.login;
import static com.calnolio.user.example.ExampleFixture.loginUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.FavoriteFolder;
import com.calnolio.user.database.model.NavigationPointFavorite;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;

import org.junit.jupiter.api.Test;

class ExportImportTest {

    /**
     * Permissions shared by both hosts; the restored host is compared against these same values,
     * so they are created once here and not inside a write.
     */
    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");
    private static final Permission BUDGET = Permission.createPermission(false, "ReadBudgets", "Budgets");

    /**
     * Reads inside the host's read call, because the user model is reached only there; it gathers
     * the user's permissions and those inherited from its groups into a set, so two hosts compare
     * regardless of order.
     */
    private static Set<Permission> permissions(ExampleHost host, String userName) {
        return host.read(() -> IteratorUtil.buildSet(host.userModel().getUser(userName).createPermissionStore().getDeepPermissionIterator()));
    }

    @Test
    void aModelAndItsMetaDataSurviveExportAndImport() throws Exception {
        // MailKeepingConfig keeps sent mails; the second factor set on carl below may send one.
        ExampleHost original = new ExampleHost(new ExampleFixture.MailKeepingConfig());
        // The write returns its end time, so the permission history can later be asked for the
        // state before BUDGET was added.
        UTC created = original.write(() -> {
            host(original).getPasswordSecurity().updateBy(new PasswordSecurityConfiguration(6, List.of(CharacterCategory.DIGIT),
                    true, 1, false, true, PeriodicityType.MONTH, 3, true, 2, false, 60, 24, true));
            UserFolder sales = new UserFolder(Name.valueOf("Sales"));
            sales.setParent(ExampleFixture.rootUserFolder());
            UserGroupFolder departments = new UserGroupFolder(Name.valueOf("Departments"));
            departments.setParent(ExampleFixture.rootGroupFolder());
            UserGroup editors = group("Editors");
            editors.setParent(departments);
            editors.addPermission(WRITE);
            UserGroup later = group("Later");

            User anna = loginUser("anna");
            anna.setParent(sales);
            anna.addPermission(READ);
            anna.setUserAdministrationRole(UserAdministrationRole.ADMINISTRATOR);
            anna.getContactDetailsDelegate().setFirstName("Anna");
            anna.getAuthenticationDelegate().setIpWhitelist(List.of("203.0.113.0/24"));
            anna.getUILanguageAndFormattingHolder().setUILanguageTag(UILanguageTag.EN);
            // editors applies from now on, later only from five hours ahead, so the restored user
            // has 2 parent holders but only 1 active.
            anna.setParentPermissionHolders(Map.of(editors, fromNowOn(), later, from(hoursFromNow(5), UTC.NIL)));

            loginUser("carl").getAuthenticationDelegate().setUseAuthenticator(true);
            User bert = loginUser("bert");
            // Blocks bert for four hours from now; after the restore the lock must still hold.
            UserMetaDataService.get().block(bert.getObjectID(), UTC.now(), hoursFromNow(4), "holiday", UserType.USER);
            return UTC.now();
        });
        // Waits past a full second so that BUDGET is recorded after `created` and the history at
        // `created` can be told apart from now.
        Thread.sleep(1100);
        original.write(() -> {
            host(original).getUser("anna").addPermission(BUDGET);
            return null;
        });

        // The model goes through its text form and the metadata through a new XmlDocument, so both
        // are rebuilt from text as a fresh import would be.
        String modelText = original.exportUserModel().toXmlText();
        String metaDataText = new XmlDocument(original.exportMetaData()).toXmlText();
        ExampleHost restored = new ExampleHost(new ExampleServerConfig(), XmlDocument.parse(modelText),
                XmlDocument.parse(metaDataText).getRootElement());

        // Permissions, including those inherited from groups, must match between the two hosts.
        assertEquals(permissions(original, "anna"), permissions(restored, "anna"));
        // the restored model keeps its object and domain IDs: its export is the same
        assertEquals(modelText, restored.exportUserModel().toXmlText());
        restored.write(() -> {
            User anna = host(restored).getUser("anna");
            assertEquals("Sales", anna.getParent().getNameData().toString());
            assertEquals("Departments", host(restored).getUserGroup("Editors").getParent().getNameData().toString());
            assertEquals(UserAdministrationRole.ADMINISTRATOR, anna.getUserAdministrationRole());
            // EDITOR is asserted here though the test never sets it, so it comes from how
            // loginUser builds the user.
            assertEquals(DatabaseAccessRole.EDITOR, anna.getDatabaseAccessRole());
            assertEquals("Anna", anna.getContactDetailsDelegate().getFirstName());
            assertEquals(UILanguageTag.EN, anna.getUILanguage());
            assertEquals(2, anna.getAllParentPermissionHolders().size());
            assertEquals(1, anna.getActiveParentPermissionHolders().size());
            // The interval 3 is the one passed in the configuration set before export.
            assertEquals(3, host(restored).getPasswordSecurity().getInterval());
            // The metadata's history must give all three permissions now, READ and BUDGET directly
            // and WRITE through the editors group.
            assertTrue(IteratorUtil.buildSet(UserMetaDataService.get().generatePermissionDataAt(anna.getObjectID(), UTC.now())
                    .getPermissionStore().getDeepPermissionIterator()).containsAll(Set.of(READ, WRITE, BUDGET)));
            // At `created`, BUDGET had not yet been added, so the restored history must leave it
            // out.
            assertFalse(IteratorUtil.buildSet(UserMetaDataService.get().generatePermissionDataAt(anna.getObjectID(), created)
                    .getPermissionStore().getDeepPermissionIterator()).contains(BUDGET));
            assertTrue(host(restored).getUser("bert").isLocked());
            // the whitelist came back: the fixture logs in from outside it
            assertEquals(LNAuthenticateException.ErrorType.INVALID_REMOTE_ADDRESS,
                    assertThrows(LNAuthenticateException.class, () -> login("anna", PASSWORD)).getErrorType());
            // carl's second factor came back, so a login with the password alone asks for it.
            assertEquals(LNAuthenticateException.ErrorType.AUTHENTICATOR_REQUIRED,
                    assertThrows(LNAuthenticateException.class, () -> login("carl", PASSWORD)).getErrorType());
            // bert's block came back; this login names the rich client access type explicitly.
            assertEquals(LNAuthenticateException.ErrorType.USER_IS_LOCKED,
                    assertThrows(LNAuthenticateException.class, () -> login("bert", false, PASSWORD, null,
                            DatabaseAccessType.LOGIN_RICH_CLIENT)).getErrorType());
            return null;
        });
    }

    @Test
    void aUsersFavoritesAreRestoredAndDeletedWithTheUser() throws Exception {
        // A plain server config is enough here, as no mail is read.
        ExampleHost original = new ExampleHost(new ExampleServerConfig());
        original.write(() -> {
            User anna = loginUser("anna");
            FavoriteFolder reports = new FavoriteFolder(Name.valueOf("Reports"));
            reports.setParent(anna.getFavoriteRoot());
            // Points at the editors group by its object ID; after the restore the favorite must
            // still point at that group.
            new NavigationPointFavorite(Name.valueOf("My editors"), group("Editors").getObjectID()).setParent(reports);
            // Only favorite elements may go into a favorite folder; making a user group its child
            // throws.
            assertThrows(RuntimeException.class, () -> group("Planners").setParent(reports));
            return null;
        });
        // Here the metadata element is passed on directly, with no text round trip; only the model
        // goes through text.
        ExampleHost restored = new ExampleHost(new ExampleServerConfig(), XmlDocument.parse(original.exportUserModel().toXmlText()),
                original.exportMetaData());
        restored.write(() -> {
            User anna = host(restored).getUser("anna");
            FavoriteFolder root = anna.getFavoriteRoot();
            // The favorite root is created with the user and comes back under this name.
            assertEquals("Meine Favoriten", root.getNameAsString());
            // The root's first element is the Reports folder and that folder's first element is
            // the favorite.
            NavigationPointFavorite favorite = (NavigationPointFavorite) ((FavoriteFolder) root.getElements().get(0)).getElements().get(0);
            assertSame(anna, favorite.getUser());
            // The favorite's panel data gives the same object ID as the restored group, so IDs are
            // kept by the import.
            assertEquals(host(restored).getUserGroup("Editors").getObjectID(), favorite.getPanelData().get("navigationPointOID"));
            // Killing the user must also delete its favorite root and everything under it.
            anna.kill();
            assertTrue(IdentifiableManager.current().isDeleted(root.getObjectID()));
            assertTrue(IdentifiableManager.current().isDeleted(favorite.getObjectID()));
            return null;
        });
    }

    @Test
    void anUnsupportedVersionIsRefused() throws Exception {
        // A version the import does not read is refused, and the message names it.
        XmlDocument document = XmlDocument.parse("<UserModel version=\"0.9\"/>");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new ExampleHost(new ExampleServerConfig(), document, null));
        assertTrue(refused.getMessage().contains("0.9"));
        // With no version attribute at all, the import refuses with its own message.
        IllegalArgumentException noVersion = assertThrows(IllegalArgumentException.class,
                () -> new ExampleHost(new ExampleServerConfig(), XmlDocument.parse("<UserModel/>"), null));
        assertTrue(noVersion.getMessage().contains("unsupported versionID"));
    }

    /**
     * Short for the host's user model, so the checks above read as one chain.
     */
    private static com.calnolio.user.database.model.UserModel host(ExampleHost host) {
        return host.userModel();
    }
}
