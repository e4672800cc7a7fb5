/*
 * Gives a user a live permission, then reports a permission change to the metadata service without
 * changing the live permissions. The write that does this must fail with an AssertionError that
 * names the user and the mismatch.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.professional;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;

import org.junit.jupiter.api.Test;

class ConsistencyCheckTest {

    /**
     * A permission used only by this test, so nothing else in the model holds it.
     */
    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");

    @Test
    void afterAnAccessTheRebuiltPermissionsMustMatchTheLiveOnes() {
        ExampleHost host = new ExampleHost(new ExampleServerConfig());
        host.write(() -> {
            // Anna holds READ as a live permission after this write.
            professional("anna", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR).addPermission(READ);
            return null;
        });

        // Anna's live permissions are left untouched while the change is reported, so the
        // permissions rebuilt from the event source no longer match them.
        AssertionError error = assertThrows(AssertionError.class, () -> host.write(() -> {
            User anna = host.userModel().getUser("anna");
            UserMetaDataService.get().userPermissionsChanged(new IdentifiableView(Name.valueOf("test"), 1L), UTC.now(),
                    anna.getObjectID(), Set.of(), Set.of(READ));
            return null;
        }));
        // The failure must name the user and say which side lacks the permission.
        assertTrue(error.getMessage().contains("anna") && error.getMessage().contains("Missing userPermission in eventSourcePermission"),
                error.getMessage());
    }
}
