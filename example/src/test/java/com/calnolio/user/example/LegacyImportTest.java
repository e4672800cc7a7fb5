/*
 * Tests that user model files of the older versions 1.0 to 1.3 still import and that their
 * permission history is built during the import. Each version is read from test resources, a model
 * file and, where present, a metadata file, into a new ExampleHost with two seats of every kind.
 * After the import, the live permissions must equal those the metadata service gives for now, and
 * a login must succeed. A broken file must fail without leaving state that spoils the next import.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.PASSWORD;
import static com.calnolio.user.example.ExampleFixture.login;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.lisa.license.License;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.base_util.IteratorUtil;
import ln.xml.LNElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LegacyImportTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final Permission WRITE = Permission.createPermission(true, "EditReports", "Reports");
    private static final Permission RICH_CLIENT = UserPermissions.LoginPermissions.LoginRichClientPermission;
    private static final Permission WEB_CLIENT = UserPermissions.LoginPermissions.LoginWebServiceCalnoLioWebClientPermission;

    /**
     * Reads a file from the resources' xml folder as UTF-8; a missing file gives null instead of
     * an error, which restore takes as no metadata.
     */
    private static String resource(String name) throws Exception {
        try (InputStream in = LegacyImportTest.class.getResourceAsStream("/xml/" + name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Looks for a metadata file of that version; where there is none, null metadata is passed on,
     * so the import builds the event sources itself.
     */
    private static ExampleHost restore(String version) throws Exception {
        String metaData = resource("metadata-" + version + ".xml");
        return restore(XmlDocument.parse(resource("model-" + version + ".xml")),
                metaData == null ? null : XmlDocument.parse(metaData).getRootElement());
    }

    private static ExampleHost restore(XmlDocument model, LNElement metaData) {
        return new ExampleHost(new ExampleServerConfig() {
            @Override
            public License getLicense() {
                // Two seats of each kind, so the imported users fit the licence.
                return License.withSeats(2, 2, 2, 2, 2, 2, false);
            }
        }, model, metaData);
    }

    @Test
    void aFailedRestoreLeavesNothingBehindForTheNext() throws Exception {
        // a membership of a group that the file does not hold fails the restore once the whole model is read
        XmlDocument broken = XmlDocument.parse(resource("model-1.2.xml")
                .replace("Z/\" oid=\"10000\"", "Z/\" oid=\"12345\""));
        // The oid is swapped for one that no group in the file has, so the membership cannot be
        // resolved.
        assertThrows(RuntimeException.class, () -> restore(broken, null));
        // A clean import right after the failed one must work, so the failure left nothing behind.
        assertDoesNotThrow(() -> restore("1.0"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.0", "1.1", "1.2", "1.3"})
    void olderFilesAreReadAndTheirEventSourcesBuilt(String version) throws Exception {
        ExampleHost host = restore(version);
        host.write(() -> {
            User anna = host.userModel().getUser("anna");
            UserGroup editors = host.userModel().getUserGroup("Editors");
            // The event source built by the import must agree with the model: the permissions it
            // gives for now equal the live ones.
            Set<Permission> live = IteratorUtil.buildSet(anna.createPermissionStore().getDeepPermissionIterator());
            assertEquals(live, IteratorUtil.buildSet(UserMetaDataService.get().generatePermissionDataAt(anna.getObjectID(), UTC.now())
                    .getPermissionStore().getDeepPermissionIterator()));
            if (version.equals("1.0")) {
                // the oldest files know no permissions and no groups: their users may log in with both clients
                assertEquals(Set.of(RICH_CLIENT, WEB_CLIENT), live);
                assertTrue(anna.getAllParentPermissionHolders().isEmpty());
            } else {
                // In 1.1 and later, anna is a member of the editors group, seen from both sides.
                assertEquals(Set.of(editors), anna.getActiveParentPermissionHolders().keySet());
                assertEquals(Set.of(anna), editors.getAllChildPermissionHolders().keySet());
                assertTrue(live.containsAll(Set.of(READ, WRITE)));
                // files before the permission version 2 grant the web client's login; the later ones hold it (1.3
                // through the group), and the upgrade of version 2 puts it into the event source's history
                assertTrue(live.contains(WEB_CLIENT));
                // The 1.0 files already allow the rich client's login; the later ones get it here,
                // so that the login at the end of the test can work for every version.
                anna.addPermission(RICH_CLIENT);
            }
            // Only files of 1.0 and 1.1 are checked for this user keeping the MASTER role.
            if (version.startsWith("1.0") || version.startsWith("1.1")) {
                assertEquals(UserAdministrationRole.MASTER, host.userModel().getUser("lucanetoneuser").getUserAdministrationRole());
            }
            // After any import, no user of this name may exist.
            assertNull(host.userModel().getUser("LNConsultant"));
            assertDoesNotThrow(() -> login("anna", PASSWORD));
            return null;
        });
    }
}
