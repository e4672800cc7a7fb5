/*
 * Demonstrates the user administration end to end on an ExampleHost. Three separate write
 * transactions run in order: first a group with the rich client login permission is created along
 * with a user who is a member of it; then logins with the right and a wrong password are
 * attempted; then a second user is created and may meet the licence check. A login only finds the
 * user created in the first transaction because that transaction has completed. Finally the model
 * is exported as XML in a read transaction.
 */
package com.calnolio.user.example;

import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.server.modelaccess.LicenseViolationException;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * Creates a group and a user in it, logs the user in with the right and a wrong password, shows the licence check and
 * prints the user model's XML export.
 */
public final class Example {
    /**
     * Used both to hash the stored password and for the login attempts, so the right-password
     * logins match.
     */
    private static final String PASSWORD = "Winter#2026";

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(new ExampleServerConfig());

        // Each write runs its work as a Callable in its own transaction; returning null is only
        // there to satisfy Callable.
        host.write(() -> {
            UserModel userModel = host.userModel();
            UserGroup group = new UserGroup(Name.valueOf("Controlling"));
            group.setParent(userModel.getUserGroupRootFolder());
            // The login permission is granted to the group, not to the user; the user receives it
            // through membership.
            group.addPermission(UserPermissions.LoginPermissions.LoginRichClientPermission);

            User user = new User(Name.valueOf("anna"), UserType.CALNOLIO_CERTIFIED_PROFESSIONAL, UserAdministrationRole.NO_ACCESS,
                    DatabaseAccessRole.EDITOR, PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()));
            user.setParent(userModel.getUserRootFolder());
            user.getContactDetailsDelegate().setEMail("anna@example.org");
            user.getAuthenticationDelegate().setPasswordExpired(false);
            // Membership runs from now with UTC.NIL as its end; without it the user would hold no
            // rich client login permission.
            user.setParentPermissionHolders(Map.of(group, List.of(UTC_Interval.valueOf(UTC.now(), UTC.NIL))));
            System.out.println("Created group '" + group.getName() + "' and in it user '" + user.getName() + "' ("
                    + user.getUserType().getDisplayName() + ", " + user.getDatabaseAccessRole() + ")");
            return null;
        });

        host.write(() -> {
            UserModel userModel = host.userModel();
            // The stored salt is reused so the client-side hash equals the one made when the user
            // was created.
            byte[] salt = userModel.getUser("anna").getAuthenticationDelegate().getSalt();
            User loggedIn = userModel.authorize("anna", credentials(PASSWORD, salt), DatabaseAccessType.LOGIN_RICH_CLIENT);
            System.out.println("Login of '" + loggedIn.getName() + "' with the right password: accepted, last login "
                    + loggedIn.getLastLoginTime());
            // A wrong password comes first, then the right one; the right one can still be refused
            // if the failure set a login delay, which the catch prints.
            for (String attempt : List.of("Summer#2025", PASSWORD)) {
                try {
                    userModel.authorize("anna", credentials(attempt, salt), DatabaseAccessType.LOGIN_RICH_CLIENT);
                    System.out.println("Login with '" + attempt + "': accepted");
                } catch (LNAuthenticateException e) {
                    System.out.println("Login with '" + attempt + "': refused, " + e.getErrorType()
                            + (e.getLoginDelayUntil().isNIL() ? "" : ", next login after " + e.getLoginDelayUntil()));
                }
            }
            return null;
        });

        host.write(() -> {
            try {
                // This constructor can throw LicenseViolationException; both outcomes are printed
                // instead of ending the program.
                new User(Name.valueOf("bob"), UserType.USER, UserAdministrationRole.NO_ACCESS, DatabaseAccessRole.EDITOR,
                        PasswordHashing.hash(PASSWORD, PasswordHashing.createSalt()));
                System.out.println("Licensed user 'bob' with a role: created");
            } catch (LicenseViolationException e) {
                System.out.println("Licensed user 'bob' with a role: refused by the licence check");
                System.out.println(e.getMessage());
            }
            return null;
        });

        System.out.println("XML export of the user model:");
        // Exports only after all three writes, so the output holds the group and every user that
        // was created.
        System.out.println(host.exportUserModel().toXmlText());
    }

    private static DatabaseCredentials credentials(String password, byte[] salt) {
        // The password is hashed with the given salt before it is sent, so the credentials never
        // hold the plain text.
        return DatabaseCredentials.withPassword("127.0.0.1", false, PasswordHashing.hash(password, salt), null);
    }
}
