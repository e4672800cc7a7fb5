/*
 * Tests what the user model reports and offers around its users: the overview reports and their
 * licence counts, a user's data format context from its preferences, the welcome document, search
 * and navigation rights, and the lock and failed-login reports of the metadata service. The host's
 * licence has two seats of each kind. Each test builds its users inside host.write and reads
 * reports from panel data or from the service.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.PASSWORD;
import static com.calnolio.user.example.ExampleFixture.group;
import static com.calnolio.user.example.ExampleFixture.hoursFromNow;
import static com.calnolio.user.example.ExampleFixture.login;
import static com.calnolio.user.example.ExampleFixture.loginUser;
import static com.calnolio.user.example.ExampleFixture.professional;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.locale.FontSize;
import com.calnolio.lisa.locale.UIDateFormat;
import com.calnolio.lisa.locale.UILanguageTag;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.database.model.UserUILanguageAndFormattingHolder;
import com.calnolio.user.shared.datamodel.LoginAttemptContainer;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC;
import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

import org.junit.jupiter.api.Test;

class OverviewTest {

    /**
     * Two seats of each kind leave room for the users the tests make.
     */
    private final ExampleHost host = new ExampleHost(new ExampleServerConfig() {
        @Override
        public License getLicense() {
            return License.withSeats(2, 2, 2, 2, 2, 2, false);
        }
    });

    /**
     * Reads the value of one cell, with rows and columns counted from 0.
     */
    private static Object cell(SimpleTableReport report, int row, int column) {
        return report.getRows().get(row).getCells().get(column).getValue();
    }

    @Test
    void theOverviewReportsTheUsersAndTheLicenceState() {
        host.write(() -> {
            // One licensed user and one certified professional, both MASTER, with the database
            // roles EDITOR and OBSERVER.
            ExampleFixture.user("max", UserType.USER, UserAdministrationRole.MASTER, DatabaseAccessRole.EDITOR);
            professional("paula", UserAdministrationRole.MASTER, DatabaseAccessRole.OBSERVER);
            Map<String, Object> panel = host.userModel().getPanelData();

            SimpleTableReport administrative = (SimpleTableReport) panel.get("administrativeUserAverviewReport");
            // rows: master, administrator, observer, sum; columns: role, licensed, certified professionals, all
            assertEquals(1, ((Number) cell(administrative, 0, 1)).intValue());
            assertEquals(1, ((Number) cell(administrative, 0, 2)).intValue());
            assertEquals(2, ((Number) cell(administrative, 0, 3)).intValue());
            SimpleTableReport database = (SimpleTableReport) panel.get("databaseUserOverviewReport");
            // The database report counts max in row 0 of the licensed column and paula in row 1 of
            // the professionals' column.
            assertEquals(1, ((Number) cell(database, 0, 1)).intValue());
            assertEquals(1, ((Number) cell(database, 1, 2)).intValue());
            SimpleTableReport sessions = (SimpleTableReport) panel.get("sessionUserReport");
            // Both new users appear in the session report, max first.
            assertEquals(2, sessions.getRows().size());
            assertEquals(Name.valueOf("max"), cell(sessions, 0, 0));
            return null;
        });
    }

    @Test
    void theUsersPreferencesGiveItsDataFormatContext() {
        host.write(() -> {
            User anna = loginUser("anna");
            UserUILanguageAndFormattingHolder preferences = anna.getUILanguageAndFormattingHolder();
            preferences.setUILanguageTag(UILanguageTag.EN);
            preferences.setUIDateFormat(UIDateFormat.YEAR_MONTH_DAY);
            preferences.setUINumberFormat(UINumberFormat.DECIMAL_POINT);
            preferences.setUINegativeNumberFormat(UINegativeNumberFormat.PARENTHESES);
            preferences.setUIFontSize(FontSize.FONT_SIZE_125);
            assertEquals(FontSize.FONT_SIZE_125, anna.getUILanguageAndFormattingHolder().getUIFontSize());
            // English with these settings gives Locale.UK, the date pattern yyyy-MM-dd and the
            // chosen number formats.
            assertEquals(new DataFormatContext(Locale.UK, "yyyy-MM-dd", UINumberFormat.DECIMAL_POINT, UINegativeNumberFormat.PARENTHESES),
                    anna.buildDataFormatContext());
            return null;
        });
    }

    @Test
    void theWelcomeDocumentIsKept() {
        host.write(() -> {
            User anna = loginUser("anna");
            MediaDocument welcome = new MediaDocument(List.of(new MediaBlock("Willkommen, Anna!")));
            anna.setWelcomeDocument(welcome);
            // The holder keeps the same document and knows its user.
            assertEquals(welcome, anna.getWelcomeDocumentHolder().getMediaDocument());
            assertSame(anna, anna.getWelcomeDocumentHolder().getUser());
            return null;
        });
    }

    @Test
    void searchFindsByNameAndNavigationNeedsTheRightToSee() {
        host.write(() -> {
            UserModel model = host.userModel();
            User anna = loginUser("anna");
            UserGroup editors = group("Editors");
            // Search matches part of a name in any case: "ann" finds anna and "EDIT" finds the
            // editors group; no match gives null.
            assertSame(anna, model.search(new SearchContext("ann")));
            assertSame(editors, model.search(new SearchContext("EDIT")));
            assertNull(model.search(new SearchContext("nobody")));

            assertInstanceOf(com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint.class, anna.createNavigationPoint());
            // From here on, the session acts as a professional without user administration rights,
            // so navigation points to users and to the model are refused.
            host.actAs(professional("nina", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR).getSessionUser());
            assertThrows(NavigationException.class, anna::createNavigationPoint);
            assertThrows(NavigationException.class, model::createNavigationPoint);
            return null;
        });
    }

    @Test
    void aBlockedUsersLocksAndFailedLoginsAreReported() {
        host.write(() -> {
            User anna = loginUser("anna");
            UTC end = hoursFromNow(2);
            UserMetaDataService.get().block(anna.getObjectID(), UTC.now(), end, "holiday", UserType.USER);
            SimpleTableReport report = new SimpleTableReport();
            UserMetaDataService.get().fillPermanentLockReport(anna.getObjectID(), report, anna.createIdentifiableView());
            // The permanent lock report has one row for the block, and one of its cells holds the
            // block's end.
            assertEquals(1, report.getRows().size());
            assertTrue(report.getRows().get(0).getCells().stream().anyMatch(cell -> end.equals(cell.getValue())));
            Map<String, Object> panel = UserMetaDataService.get().getLockingPanelData(anna.getObjectID());
            // The locking panel gives a manual block and its end.
            assertEquals("MANUAL", panel.get("block_state"));
            assertEquals(end, panel.get("block_end"));
            UserMetaDataService.get().unblock(anna.getObjectID(), UserType.USER);

            // A good login and then a wrong one leave one failed attempt.
            login("anna", PASSWORD);
            assertThrows(LNAuthenticateException.class, () -> login("anna", "wrong"));
            List<LoginAttemptContainer> shownToOthers = UserMetaDataService.get().collapseFailedLoginAttempts(anna.getObjectID(), "other");
            assertEquals(1, shownToOthers.size());
            assertTrue(UserMetaDataService.get().collapseFailedLoginAttempts(anna.getObjectID(), "198.51.100.1").isEmpty());
            return null;
        });
    }
}
