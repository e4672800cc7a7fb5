/*
 * Exercises password handling in the user model through an ExampleHost whose configuration keeps
 * each sent mail in a list. Tests read generated passwords, authenticator keys and subjects back
 * out of config.mails. Each test does its work inside host.write callbacks, where the fixture's
 * loginUser and professional create users and login checks a name and password. A refusal shows up
 * as an LNAuthenticateException whose error type the tests compare. Changes made in one write are
 * seen by the next, and some tests split their steps across writes on purpose.
 */
package com.calnolio.user.example;

import static com.calnolio.user.example.ExampleFixture.login;
import static com.calnolio.user.example.ExampleFixture.loginUser;
import static com.calnolio.user.example.ExampleFixture.professional;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.security.SaltedPasswordHash;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.LNAuthenticateException.ErrorType;
import com.calnolio.user.database.model.EMailChangeRequestException;
import com.calnolio.user.database.model.PasswordSecurity;
import com.calnolio.user.database.model.PendingEmailVerification;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserActionErrorMessage;
import com.calnolio.user.database.model.UserAuthenticationDelegate;
import com.calnolio.user.shared.datamodel.CharacterCategory;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserKeys;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ln.base_data.time.point.UTC_MS;
import ln.imdb.string.WrongCharacterException;

import org.junit.jupiter.api.Test;

class PasswordsTest {

    /**
     * The host is built on this config, so mails sent during host.write are added to config.mails,
     * which the tests read after the write returns.
     */
    private final ExampleFixture.MailKeepingConfig config = new ExampleFixture.MailKeepingConfig();
    private final ExampleHost host = new ExampleHost(config);

    /**
     * Builds the policy the tests share, which differs only in reuseNotAllowed. The first test
     * reads back a minimum size of 8, the upper case, lower case and digit categories, and name
     * parts not allowed. For example Winter2026 has 10 characters and all three categories, so it
     * passes.
     */
    private static PasswordSecurityConfiguration policy(boolean reuseNotAllowed) {
        return new PasswordSecurityConfiguration(8, List.of(CharacterCategory.UPPER_CASE, CharacterCategory.LOWER_CASE,
                CharacterCategory.DIGIT), true, 1, true, false, PeriodicityType.MONTH, 1, reuseNotAllowed, 2, false, 60, 24, true);
    }

    /**
     * Hashes with the salt already held by the user's authentication delegate, so each hash handed
     * to that delegate for one user is made with the same salt.
     */
    private static SaltedPasswordHash hashFor(User user, String password) {
        return PasswordHashing.hash(password, user.getAuthenticationDelegate().getSalt());
    }

    /**
     * Expects login to fail and returns only its error type, so a test can assert the reason for
     * the refusal.
     */
    private static ErrorType refusal(String name, String password) {
        return assertThrows(LNAuthenticateException.class, () -> login(name, password)).getErrorType();
    }

    /**
     * Each kept mail is an array. Element 0 holds the recipient, as the mail test checks, and
     * element 2 holds the text the tests search.
     */
    private String mailedText(int index) {
        return config.mails.get(index)[2];
    }

    @Test
    void thePasswordPolicyIsChangedOnlyByASessionThatMay() {
        // Under the host's default session the update succeeds and returns true. The configuration
        // built from it afterwards shows the stored values.
        host.write(() -> {
            PasswordSecurity security = host.userModel().getPasswordSecurity();
            assertTrue(security.updateBy(policy(false)));
            PasswordSecurityConfiguration back = security.createAsConfiguration();
            assertEquals(8, back.getMinimumSize());
            assertEquals(List.of(CharacterCategory.UPPER_CASE, CharacterCategory.LOWER_CASE, CharacterCategory.DIGIT),
                    back.getCharacterCategories());
            assertTrue(back.isNamePartsNotAllowed());
            // anna2026X contains the user's name and is refused with WrongCharacterException.
            // Winter2026 passes the same check.
            User anna = loginUser("anna");
            assertThrows(WrongCharacterException.class, () -> back.checkPasswordCharacters("anna2026X".toCharArray(),
                    anna.getSessionUser()));
            assertDoesNotThrow(() -> back.checkPasswordCharacters("Winter2026".toCharArray(), anna.getSessionUser()));

            // From here the session is an administrator who may not change the policy, so updateBy
            // throws with the CHANGE_PASSWORD_SECURITY_ERROR message instead of returning.
            host.actAs(professional("adam", UserAdministrationRole.ADMINISTRATOR, DatabaseAccessRole.EDITOR).getSessionUser());
            IllegalUserActionException refused = assertThrows(IllegalUserActionException.class, () -> security.updateBy(policy(true)));
            assertEquals(UserActionErrorMessage.CHANGE_PASSWORD_SECURITY_ERROR.get().toString(), refused.getMessage());
            return null;
        });
    }

    @Test
    void aChangedPasswordLogsInAndTheOldOneNoLonger() {
        host.write(() -> {
            User anna = loginUser("anna");
            UserAuthenticationDelegate authentication = anna.getAuthenticationDelegate();
            // A null old password is accepted here. This test sets no policy, so Spring#1 is not
            // checked against the shared one.
            authentication.setPassword(null, hashFor(anna, "Spring#1"), true);
            assertDoesNotThrow(() -> login("anna", "Spring#1"));
            return null;
        });
        host.write(() -> {
            User anna = host.userModel().getUser("anna");
            UserAuthenticationDelegate authentication = anna.getAuthenticationDelegate();
            // A wrong old password is refused with INVALID_OLD_PASSWORD. Spring#1 still works
            // afterwards, since the next call uses it as the old password.
            LNAuthenticateException wrongOld = assertThrows(LNAuthenticateException.class,
                    () -> authentication.setPassword(hashFor(anna, "wrong"), hashFor(anna, "Summer#2"), true));
            assertEquals(ErrorType.INVALID_OLD_PASSWORD, wrongOld.getErrorType());
            authentication.changePassword(hashFor(anna, "Spring#1"), hashFor(anna, "Summer#2"), null);
            // This call takes no old password, so Autumn#3 replaces Summer#2 without one.
            authentication.changePasswordForServerAdministrator(hashFor(anna, "Autumn#3"));
            assertDoesNotThrow(() -> login("anna", "Autumn#3"));
            return null;
        });
        // a wrong try delays the next one, so the old passwords are tried last
        host.write(() -> {
            // Summer#2 was the password until the previous write, yet it is refused like any other
            // wrong password.
            assertEquals(ErrorType.INVALID_PASSWORD, refusal("anna", "Summer#2"));
            return null;
        });
    }

    @Test
    void theLastPasswordsAreRefusedWhenReuseIsNotAllowed() {
        host.write(() -> {
            // policy(true) forbids reusing recent passwords.
            host.userModel().getPasswordSecurity().updateBy(policy(true));
            User anna = loginUser("anna");
            UserAuthenticationDelegate authentication = anna.getAuthenticationDelegate();
            authentication.setPassword(null, hashFor(anna, "Spring2026"), true);
            authentication.setPassword(null, hashFor(anna, "Summer2026"), true);
            // Spring2026 is one of the last two passwords (Spring2026, Summer2026), so it is
            // refused, and the message names the last 2.
            LNAuthenticateException reused = assertThrows(LNAuthenticateException.class,
                    () -> authentication.setPassword(null, hashFor(anna, "Spring2026"), true));
            assertTrue(reused.getMessage().contains("letzten 2"), reused.getMessage());
            authentication.setPassword(null, hashFor(anna, "Autumn2026"), true);
            authentication.setPassword(null, hashFor(anna, "Winter2026"), true);
            // After Autumn2026 and Winter2026 the last two no longer include Spring2026, so the
            // same password is accepted again.
            authentication.setPassword(null, hashFor(anna, "Spring2026"), true);
            return null;
        });
    }

    @Test
    void aNewPasswordIsMailedThatMeetsThePolicy() {
        host.write(() -> {
            // The policy is set first so that the generated password can be checked against it
            // below.
            host.userModel().getPasswordSecurity().updateBy(policy(false));
            loginUser("anna").getAuthenticationDelegate().generateNewPasswordAndSendMail(UserKeys.ACTIVATION_MAIL_SUBJECT, 24);
            return null;
        });
        assertEquals("anna@example.org", config.mails.get(0)[0]);
        // The password is the run of non-space characters after "lautet: " in the mail text. The
        // find assertion prints the text when that run is missing.
        Matcher password = Pattern.compile("lautet: (\\S+)").matcher(mailedText(0));
        assertTrue(password.find(), mailedText(0));
        String mailed = password.group(1);
        host.write(() -> {
            User anna = host.userModel().getUser("anna");
            // The mailed password passes the same character check as a typed one.
            assertDoesNotThrow(() -> host.userModel().getPasswordSecurity().createAsConfiguration()
                    .checkPasswordCharacters(mailed.toCharArray(), anna.getSessionUser()));
            // the mailed password is right, but must be changed at the first login
            assertEquals(ErrorType.PASSWORD_EXPIRED, refusal("anna", mailed));
            // Changing the password with the mailed one as the old password lets the new password
            // log in.
            anna.getAuthenticationDelegate().changePassword(hashFor(anna, mailed), hashFor(anna, "Summer2026"), null);
            assertDoesNotThrow(() -> login("anna", "Summer2026"));
            return null;
        });
    }

    @Test
    void theMailedTextKeepsEachFilledInValueAsItIs() {
        // This server name contains a percent sign. The text must show host%4 literally, so a
        // filled-in value is not read as a format pattern.
        ExampleFixture.MailKeepingConfig percentServer = new ExampleFixture.MailKeepingConfig() {
            @Override
            public String getServerName() {
                return "host%4";
            }
        };
        // A separate host on this config, so its mails are kept apart from config.mails.
        new ExampleHost(percentServer).write(() -> {
            loginUser("anna").getAuthenticationDelegate().generateNewPasswordAndSendMail(UserKeys.ACTIVATION_MAIL_SUBJECT, 24);
            return null;
        });
        assertTrue(percentServer.mails.get(0)[2].contains("auf dem Server 'host%4' lautet: "), percentServer.mails.get(0)[2]);
    }

    @Test
    void withoutMailSendingTheSmtpErrorIsThrown() {
        // With mail sending switched off, the new password cannot be mailed, and the call throws
        // with the SMTP no-mail-config message.
        ExampleHost noMail = new ExampleHost(new ExampleServerConfig() {
            @Override
            public boolean isSendingEmailActivated() {
                return false;
            }
        });
        noMail.write(() -> {
            User anna = loginUser("anna");
            IllegalUserActionException refused = assertThrows(IllegalUserActionException.class,
                    () -> anna.getAuthenticationDelegate().generateNewPasswordAndSendMail(UserKeys.ACTIVATION_MAIL_SUBJECT, 24));
            assertTrue(refused.getMessage().contains(UserActionErrorMessage.SMTP_CONFIG_NO_EMAIL_CONFIG_ERROR.get().toString()));
            return null;
        });
    }

    @Test
    void twoFactorChangesAreMailed() {
        // Each change runs in its own write. The three changes yield three mails in this order:
        // enable, renew, disable.
        host.write(() -> loginUser("anna").getAuthenticationDelegate().setUseAuthenticator(true));
        host.write(() -> {
            host.userModel().getUser("anna").getAuthenticationDelegate().renewTwoFactorAuthenticationSecret();
            return null;
        });
        host.write(() -> host.userModel().getUser("anna").getAuthenticationDelegate().setUseAuthenticator(false));
        assertEquals(3, config.mails.size());
        Pattern secret = Pattern.compile("Schlüssel: (\\S+)");
        Matcher first = secret.matcher(mailedText(0));
        Matcher second = secret.matcher(mailedText(1));
        assertTrue(first.find() && second.find());
        // Renewing must yield a key different from the one mailed when the authenticator was
        // enabled.
        assertNotEquals(first.group(1), second.group(1));
        // Element 1 of the third mail must mention that the authenticator was deactivated.
        assertTrue(config.mails.get(2)[1].contains("deaktiviert"), config.mails.get(2)[1]);

        host.write(() -> {
            User bert = loginUser("bert");
            // With an empty e-mail address, enabling the authenticator is refused.
            bert.getContactDetailsDelegate().setEMail("");
            assertThrows(IllegalUserActionException.class, () -> bert.getAuthenticationDelegate().setUseAuthenticator(true));
            return null;
        });
    }

    @Test
    void aNewEMailAddressWaitsForItsCode() {
        host.write(() -> {
            User anna = loginUser("anna");
            // The request keeps the old address until the code is confirmed.
            PendingEmailVerification verification = anna.requestEMailChange("anna@new.example.org", "rich client", "Linux");
            EMailChangeRequestException wrong = assertThrows(EMailChangeRequestException.class,
                    () -> anna.verifyEMailChange(verification.getVerificationCode().equals("000000") ? "111111" : "000000"));
            // The test checks only that the message mentions 2. The address stays unchanged after
            // a wrong code.
            assertTrue(wrong.getMessage().contains("2"), wrong.getMessage());
            assertEquals("anna@example.org", anna.getContactDetailsDelegate().getEMail());
            // The right code switches the address and removes the pending verification.
            anna.verifyEMailChange(verification.getVerificationCode());
            assertEquals("anna@new.example.org", anna.getContactDetailsDelegate().getEMail());
            assertNull(anna.getPendingEmailVerification());

            PendingEmailVerification expired = anna.requestEMailChange("anna@other.example.org", "rich client", "Linux");
            // Moves the request's field at index 2 two hours into the past. After that even the
            // right code is refused, the request is dropped and the address stays unchanged.
            expired._ln_setFieldValue(2, UTC_MS.valueOf(Instant.now().minus(2, ChronoUnit.HOURS)));
            assertThrows(EMailChangeRequestException.class, () -> anna.verifyEMailChange(expired.getVerificationCode()));
            assertNull(anna.getPendingEmailVerification());
            assertFalse(anna.getContactDetailsDelegate().getEMail().contains("other"));
            return null;
        });
    }
}
