/*
 * Fills a UserMetaDataImdbRoot with a user's creation event, last login time, one failed login and
 * a block. It writes the root to XML and builds a second database from that XML. A read access on
 * the new database then checks that the permissions, the login time, the failed attempt count and
 * the block came through unchanged.
 */
package com.calnolio.user.metadata.eventsource.usermetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.user.metadata.eventsource.UserMetaDataImdbRoot;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.base_util.IteratorUtil;
import ln.imdb.Database;
import ln.imdb.DatabaseAccess;
import ln.imdb.IMDB;
import ln.xml.LNElement;

import org.junit.jupiter.api.Test;

class UserMetaDataImdbRootTest {

    private static final Permission READ = Permission.createPermission(false, "ReadReports", "Reports");
    private static final IdentifiableView ADMIN = new IdentifiableView(Name.valueOf("Admin"), 1L);
    private static final IdentifiableView USER = new IdentifiableView(Name.valueOf("jdoe"), 10L);
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @Test
    void theHistoryBlocksAndLoginsSurviveXML() {
        // Derived from NOW, which is cut to whole seconds, so the value compared after import has
        // no sub-second part.
        UTC blockedUntil = UTC.valueOf(NOW.plus(3, ChronoUnit.HOURS));
        IMDB imdb = new Database(null).open(Int32.valueOf(94), () -> new UserMetaDataImdbRoot((LNElement) null));
        // The write access returns the root's XML element, which is carried out of the access to
        // build the second database.
        LNElement xml = DatabaseAccess.createWriteAccess("test", "export", () -> {
            UserMetaDataImdbRoot root = UserMetaDataImdbRoot.current();
            root.getEventSourceStore().userCreated(ADMIN, UTC.valueOf(NOW.minus(2, ChronoUnit.HOURS)), USER,
                    DatabaseAccessRole.EDITOR, UserAdministrationRole.OBSERVER,
                    new UserPermissionStore(Map.of("Reports", Set.of(READ)), DatabaseAccessRole.EDITOR, false, new UserGroupPermissionStore[0]));
            // Meta data for user 10, filled below and then registered in the root.
            UserMetaData metaData = new UserMetaData(10L, UTC.now());
            metaData.setLastLoginTime(UTC.valueOf(NOW.minus(1, ChronoUnit.HOURS)));
            // One failure gives a failed attempt count of 1, which is checked after the import.
            metaData.getLoginLock().registerFailedLogin("rich client", UTC_MS.valueOf(NOW));
            metaData.getLockingDelegate().block(UTC.now(), blockedUntil, "holiday", UserType.USER);
            // Stored under the same number, 10, as the creation event, so both parts describe one
            // user.
            root.setMetaData(10L, metaData);
            return root.getXMLElement("UserMetaData");
        }).execute(imdb);

        // The second database is built with a root made from the exported element instead of null.
        IMDB restored = new Database(null).open(Int32.valueOf(95), () -> new UserMetaDataImdbRoot(xml));
        DatabaseAccess.createReadAccess("test", "import", () -> {
            UserMetaDataImdbRoot root = UserMetaDataImdbRoot.current();
            // Permissions rebuilt now from the imported events are READ alone, as given at
            // creation.
            assertEquals(Set.of(READ), IteratorUtil.buildSet(root.getEventSourceStore()
                    .generatePermissionDataAt(10L, UTC.now()).getPermissionStore().getDeepPermissionIterator()));
            // Throws if no meta data came back for 10, which fails the test.
            UserMetaData metaData = root.getMetaDataThrowException(10L);
            assertEquals(UTC.valueOf(NOW.minus(1, ChronoUnit.HOURS)), metaData.getLastLoginTime());
            assertEquals(1, metaData.getLoginLock().getFailedAttemptCount());
            assertTrue(metaData.getLockingDelegate().isLocked());
            assertEquals(blockedUntil, metaData.getLockingDelegate().getLockedUntil());
            return null;
        }).execute(restored);
    }
}
