/*
 * Static helpers for the example tests. Users and groups are created under the model's root
 * folders, logins are run against the model's authorize, and mails and time intervals are built
 * the way the tests need them. Every method that touches the model needs a current access on the
 * host's database, and the ones that create objects need a write access.
 */
package com.calnolio.user.example;

import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.database.model.UserModelRoot;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * Builds what the job tests share, through the example's host.
 */
final class ExampleFixture {
    /**
     * Every fixture user gets this password, so the login helpers can pass it in plain form.
     */
    static final String PASSWORD = "Winter#2026";

    private ExampleFixture() {
    }

    /**
     * A certified professional takes no seat of the licence, so the no-seat licence lets any of its roles through.
     */
    static User professional(String name, UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole) {
        return user(name, UserType.CALNOLIO_CERTIFIED_PROFESSIONAL, administrationRole, databaseAccessRole);
    }

    static User user(String name, UserType type, UserAdministrationRole administrationRole, DatabaseAccessRole databaseAccessRole) {
        User user = new User(Name.valueOf(name), type, administrationRole, databaseAccessRole,
                PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()));
        // Placed under the user root folder.
        user.setParent(rootUserFolder());
        user.getContactDetailsDelegate().setEMail(name + "@example.org");
        return user;
    }

    /**
     * A user with the rich client's login permission whose password need not be changed first.
     */
    static User loginUser(String name) {
        // Gets the EDITOR role for database access and no access to user administration.
        User user = professional(name, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR);
        user.addPermission(UserPermissions.LoginPermissions.LoginRichClientPermission);
        // Clears the flag so that the login is not held up by a forced password change.
        user.getAuthenticationDelegate().setPasswordExpired(false);
        return user;
    }

    /**
     * Logs in as a client does: it hashes the password with the user's salt.
     */
    static User login(String nameOrEmail, boolean byEmail, String password, String twoFactorCode, DatabaseAccessType accessType)
            throws LNAuthenticateException {
        // Every login without an explicit address comes from this one client address.
        return login("198.51.100.1", nameOrEmail, byEmail, password, twoFactorCode, accessType);
    }

    static User login(String clientAddress, String nameOrEmail, boolean byEmail, String password, String twoFactorCode,
            DatabaseAccessType accessType) throws LNAuthenticateException {
        UserModel model = UserModelRoot.current().getUserModel();
        // Looks the user up by email or by name, matching what byEmail tells authorize.
        User user = byEmail ? model.getUserByEmail(nameOrEmail) : model.getUser(nameOrEmail);
        // For an unknown user a fresh random salt is used, so authorize still receives a hashed
        // password and makes the decision itself.
        byte[] salt = user != null ? user.getAuthenticationDelegate().getSalt() : PasswordHashing.createSalt();
        return model.authorize(nameOrEmail, DatabaseCredentials.withPassword(clientAddress, byEmail,
                PasswordHashing.hash(password, salt), twoFactorCode), accessType);
    }

    static User login(String name, String password) throws LNAuthenticateException {
        // Logs in by name, without a two-factor code, for rich client access.
        return login(name, false, password, null, DatabaseAccessType.LOGIN_RICH_CLIENT);
    }

    /**
     * Placed under the group root folder.
     */
    static UserGroup group(String name) {
        UserGroup group = new UserGroup(Name.valueOf(name));
        group.setParent(rootGroupFolder());
        return group;
    }

    static UserFolder rootUserFolder() {
        return UserModelRoot.current().getUserModel().getUserRootFolder();
    }

    static UserGroupFolder rootGroupFolder() {
        return UserModelRoot.current().getUserModel().getUserGroupRootFolder();
    }

    /**
     * A host's configuration that keeps the mails it is handed.
     */
    static class MailKeepingConfig extends ExampleServerConfig {
        /**
         * Each mail is kept as {recipient, subject, text}, in the order it was delivered.
         */
        final List<String[]> mails = new ArrayList<>();

        @Override
        protected void deliver(String recipient, String subject, String text) {
            mails.add(new String[]{recipient, subject, text});
        }
    }

    static UTC hoursFromNow(long hours) {
        // Hours are turned into seconds, so a negative count gives a time in the past.
        return UTC.valueOf(java.time.Instant.now().plusSeconds(hours * 3600));
    }

    /**
     * A list holding one interval.
     */
    static List<UTC_Interval> from(UTC start, UTC end) {
        return List.of(UTC_Interval.valueOf(start, end));
    }

    static List<UTC_Interval> fromNowOn() {
        // UTC.NIL as the end makes the interval open-ended from now.
        return from(UTC.now(), UTC.NIL);
    }
}
