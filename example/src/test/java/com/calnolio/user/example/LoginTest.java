/*
 * Tests login through the user model: password checks, lookup by name or e-mail, failed-attempt
 * delays, manual and initial locks, expiry, access-type permissions, the IP whitelist and the
 * second factor. Each test gets its own ExampleHost and mail-keeping config, because JUnit creates
 * a new instance for each test method. Most checks run inside host.write, and refusals are read
 * from the LNAuthenticateException's error type. A few tests sleep to get past a lock that ends
 * after a couple of seconds.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.PASSWORD;
import static com.calnolio.user.example.ExampleFixture.hoursFromNow;
import static com.calnolio.user.example.ExampleFixture.login;
import static com.calnolio.user.example.ExampleFixture.loginUser;
import static com.calnolio.user.example.ExampleFixture.professional;
import static com.calnolio.user.example.ExampleFixture.user;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.LNAuthenticateException.ErrorType;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.util.TwoFactorAuthenticationUtil;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.misc.UserPermissions;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.text.Name;
import ln.base_data.text.Password;
import ln.base_data.time.point.UTC;

import org.junit.jupiter.api.Test;

class LoginTest {

    /**
     * Collects the mails the model sends; tests read activation passwords and authenticator keys
     * from them.
     */
    private final ExampleFixture.MailKeepingConfig config = new ExampleFixture.MailKeepingConfig();
    private final ExampleHost host = new ExampleHost(config);

    /**
     * Runs the login, requires it to throw LNAuthenticateException and gives back its error type,
     * so refusals compare in one line.
     */
    private static ErrorType refusal(org.junit.jupiter.api.function.Executable login) {
        return assertThrows(LNAuthenticateException.class, login).getErrorType();
    }

    @Test
    void theRightPasswordLetsTheUserInAndIsRecorded() {
        host.write(() -> {
            User anna = loginUser("anna");
            // A successful login returns the same User object that was created.
            assertSame(anna, login("anna", PASSWORD));
            assertFalse(anna.getLastLoginTime().isNIL());
            // the last successful login shown is the one before the current
            assertTrue(anna.getAuthenticationDelegate().getLastSuccessfulLogin().isNIL());
            login("anna", PASSWORD);
            assertFalse(anna.getAuthenticationDelegate().getLastSuccessfulLogin().isNIL());
            // the rich client's logins are written to the change log, the REST client's are not
            anna.addPermission(UserPermissions.LoginPermissions.LoginRESTClientPermission);
            login("anna", false, PASSWORD, null, DatabaseAccessType.LOGIN_REST_CLIENT);
            // Of the three logins, only the two through the rich client add an entry of this event
            // type, which gives the count of 2.
            assertEquals(2, ChangeEventService.get().getEntries(anna.getObjectID()).stream().filter(e -> e.getEventTypeID() == 1041).count());
            return null;
        });
    }

    @Test
    void theUserIsFoundByNameOrByEMail() {
        host.write(() -> {
            User anna = loginUser("anna");
            // With the e-mail flag true, the user is found by address; with false, the same text
            // is taken as a name and finds nothing.
            assertSame(anna, login("anna@example.org", true, PASSWORD, null, DatabaseAccessType.LOGIN_RICH_CLIENT));
            assertNull(login("anna@example.org", false, PASSWORD, null, DatabaseAccessType.LOGIN_RICH_CLIENT));
            // An unknown name gives null, not an exception.
            assertNull(login("nobody", PASSWORD));
            return null;
        });
    }

    @Test
    void aWrongPasswordIsCountedAndDelaysTheNextLogin() {
        // The user is made in its own write, so it stays when the failing write below is rolled
        // back.
        host.write(() -> loginUser("anna"));
        // the refused login's access is undone, but not the failed attempt that the user metadata recorded
        UndeclaredThrowableException wrong = assertThrows(UndeclaredThrowableException.class,
                () -> host.write(() -> login("anna", "wrong")));
        assertEquals(ErrorType.INVALID_PASSWORD, ((LNAuthenticateException) wrong.getCause()).getErrorType());
        host.write(() -> {
            User anna = host.userModel().getUser("anna");
            // The failed attempt counts 1 even though its write was undone.
            assertEquals(1, anna.getFailedLoginAttempts());

            // The right password is refused while the delay runs; its end equals the login lock
            // that the metadata service stores.
            LNAuthenticateException delayed = assertThrows(LNAuthenticateException.class, () -> login("anna", PASSWORD));
            assertEquals(UserMetaDataService.get().getLoginLockUntil(anna.getObjectID()), delayed.getLoginDelayUntil());
            assertTrue(delayed.getLoginDelayUntil().isAfter(ln.base_data.time.point.UTC_MS.now()));
            // The delayed attempt adds no failure, so the count stays at 1.
            assertEquals(1, anna.getFailedLoginAttempts());
            return null;
        });
    }

    @Test
    void aBlockedAccountIsRefusedUntilUnblocked() {
        host.write(() -> {
            User anna = loginUser("anna");
            UserMetaDataService.get().block(anna.getObjectID(), UTC.now(), hoursFromNow(1), "holiday", UserType.USER);
            assertEquals(ErrorType.USER_IS_LOCKED, refusal(() -> login("anna", PASSWORD)));
            UserMetaDataService.get().unblock(anna.getObjectID(), UserType.USER);
            assertDoesNotThrow(() -> login("anna", PASSWORD));
            return null;
        });
    }

    @Test
    void unblockingAndTheEndOfTheInitialLockCheckTheLicence() throws Exception {
        host.write(() -> {
            UserMetaDataService service = UserMetaDataService.get();
            User gina = user("gina", UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS);
            // UTC.NIL as the end gives a block with no set end.
            service.block(gina.getObjectID(), UTC.now(), UTC.NIL, "leave", UserType.USER);
            // a blocked user takes no seat, so the role is accepted, but not the seat it takes again
            gina.setDatabaseAccessRole(DatabaseAccessRole.EDITOR);
            // Unblocking would make gina take a seat again with the EDITOR role, which the licence
            // refuses, so she stays locked.
            assertThrows(LicenseViolationException.class, () -> service.unblock(gina.getObjectID(), UserType.USER));
            assertTrue(gina.isLocked());
            User pia = professional("pia", UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
            // The same steps with a certified professional pass, so the check depends on the user
            // type.
            service.block(pia.getObjectID(), UTC.now(), UTC.NIL, "leave", UserType.CALNOLIO_CERTIFIED_PROFESSIONAL);
            service.unblock(pia.getObjectID(), UserType.CALNOLIO_CERTIFIED_PROFESSIONAL);
            assertFalse(pia.isLocked());

            // The last constructor argument ends ida's initial lock one second from now.
            User ida = new User(Name.valueOf("ida"), UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.NO_ACCESS,
                    PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()), UTC.valueOf(Instant.now().plusSeconds(1)));
            ida.setParent(ExampleFixture.rootUserFolder());
            ida.setDatabaseAccessRole(DatabaseAccessRole.EDITOR);
            // 2.1 seconds take the clock past the end of the initial lock, so the block state
            // update must check the licence.
            Thread.sleep(2100);
            assertThrows(LicenseViolationException.class, () -> service.updateBlockState(ida.getObjectID(), UserType.USER));
            // the ended initial lock was not replaced, so the next update checks again
            assertThrows(LicenseViolationException.class, () -> service.updateBlockState(ida.getObjectID(), UserType.USER));
            return null;
        });
    }

    @Test
    void anInitiallyLockedUserLogsInFromTheEndOfTheLock() throws Exception {
        // The initial lock ends two seconds after this; the login within the write must still be
        // refused.
        UTC until = UTC.valueOf(Instant.now().plusSeconds(2));
        String mailed = host.write(() -> {
            User ida = new User(Name.valueOf("ida"), UserType.CALNOLIO_CERTIFIED_PROFESSIONAL, UserAdministrationRole.NO_ACCESS,
                    DatabaseAccessRole.EDITOR, PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()), until);
            ida.setParent(ExampleFixture.rootUserFolder());
            ida.getContactDetailsDelegate().setEMail("ida@example.org");
            ida.addPermission(UserPermissions.LoginPermissions.LoginRichClientPermission);
            ida.getAuthenticationDelegate().generateNewPasswordAndSendMail(UserKeys.ACTIVATION_MAIL_SUBJECT, 24);
            // The activation mail's text, the third entry of the first kept mail, holds the new
            // password after "lautet: ", and the date from which it is valid.
            Matcher password = Pattern.compile("lautet: (\\S+)").matcher(config.mails.get(0)[2]);
            assertTrue(password.find() && config.mails.get(0)[2].contains("Das Kennwort ist gültig ab "), config.mails.get(0)[2]);
            // Clears the expiry the new password may carry, so the refusal checked next is
            // USER_IS_LOCKED.
            ida.getAuthenticationDelegate().setPasswordExpired(false);
            assertEquals(ErrorType.USER_IS_LOCKED, refusal(() -> login("ida", password.group(1))));
            return password.group(1);
        });
        // 3.1 seconds are more than the two-second lock, so the mailed password now logs in.
        Thread.sleep(3100);
        assertEquals("ida", host.write(() -> login("ida", mailed).getName().toString()));
    }

    @Test
    void anExpiredPasswordIsRefused() {
        host.write(() -> {
            User anna = loginUser("anna");
            anna.getAuthenticationDelegate().setPasswordExpired(true);
            assertEquals(ErrorType.PASSWORD_EXPIRED, refusal(() -> login("anna", PASSWORD)));

            loginUser("bert");
            // With this policy, bert, whose password was not marked expired, is refused as expired
            // all the same: the rule alone makes the password expire.
            host.userModel().getPasswordSecurity().updateBy(new PasswordSecurityConfiguration(3, List.of(CharacterCategory.LOWER_CASE),
                    true, 1, false, true, PeriodicityType.DAY, 0, false, 0, false, 60, 24, true));
            assertEquals(ErrorType.PASSWORD_EXPIRED, refusal(() -> login("bert", PASSWORD)));
            return null;
        });
    }

    @Test
    void theAccessTypeNeedsItsPermission() {
        host.write(() -> {
            loginUser("anna");
            LNAuthenticateException denied = assertThrows(LNAuthenticateException.class,
                    () -> login("anna", false, PASSWORD, null, DatabaseAccessType.LOGIN_REST_CLIENT));
            // Without the REST client's permission the login is refused, and its message is the
            // one the access type gives for a denial.
            assertEquals(ErrorType.ACCESS_DENIED, denied.getErrorType());
            assertEquals(DatabaseAccessType.LOGIN_REST_CLIENT.getAccessDeniedMessage().toString(), denied.getMessage());
            return null;
        });
    }

    @Test
    void theIpWhitelistLetsInOnlyItsAddresses() {
        host.write(() -> {
            User uwe = loginUser("uwe");
            // The setter returns true when it accepts the list.
            assertTrue(uwe.getAuthenticationDelegate().setIpWhitelist(List.of("203.0.113.0/24")));
            assertEquals(ErrorType.INVALID_REMOTE_ADDRESS,
                    refusal(() -> login("198.51.100.7", "uwe", false, PASSWORD, null, DatabaseAccessType.LOGIN_RICH_CLIENT)));
            assertSame(uwe, login("203.0.113.9", "uwe", false, PASSWORD, null, DatabaseAccessType.LOGIN_RICH_CLIENT));
            return null;
        });
    }

    @Test
    void twoFactorLoginNeedsTheCurrentCodeOfTheMailedSecret() {
        host.write(() -> loginUser("anna").getAuthenticationDelegate().setUseAuthenticator(true));
        // Turning the authenticator on mails the secret key; its value follows "Schlüssel: " in
        // the mail's text.
        Matcher secret = Pattern.compile("Schlüssel: (\\S+)").matcher(config.mails.get(0)[2]);
        assertTrue(secret.find());
        // The current code is computed from the mailed secret, so it holds only while the time
        // window lasts.
        String code = TwoFactorAuthenticationUtil.getTotpPassword(Password.valueOf(secret.group(1))).stringValue();
        host.write(() -> {
            assertEquals(ErrorType.AUTHENTICATOR_REQUIRED, refusal(() -> login("anna", PASSWORD)));
            assertDoesNotThrow(() -> login("anna", false, PASSWORD, code, DatabaseAccessType.LOGIN_RICH_CLIENT));
            // Picks a six-digit code that surely differs from the right one.
            String wrong = code.equals("000000") ? "111111" : "000000";
            assertEquals(ErrorType.AUTHENTICATOR_CODE_WRONG,
                    refusal(() -> login("anna", false, PASSWORD, wrong, DatabaseAccessType.LOGIN_RICH_CLIENT)));
            return null;
        });
    }

    @Test
    void credentialsOfAnotherAuthenticationMethodAreRefused() {
        host.write(() -> {
            loginUser("anna");
            // Credentials for external authentication do not fit a password user, so even the
            // right name is refused as a wrong user or password.
            assertEquals(ErrorType.INVALID_USER_OR_PASSWORD, refusal(() -> host.userModel().authorize("anna",
                    DatabaseCredentials.external("198.51.100.1", false), DatabaseAccessType.LOGIN_RICH_CLIENT)));
            return null;
        });
    }
}
