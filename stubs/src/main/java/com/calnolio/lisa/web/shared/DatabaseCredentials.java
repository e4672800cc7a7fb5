// Stand-in for the maker's com.calnolio.lisa.web.shared.DatabaseCredentials: a login at a database, by user name or
// e-mail, with a password or through the external authentication.
package com.calnolio.lisa.web.shared;

import com.calnolio.lisa.security.CheckablePassword;

import org.jetbrains.annotations.Nullable;

public class DatabaseCredentials extends Credentials {
    private final boolean emailIdentifier;
    private final boolean externalAuthenticationCredential;

    private DatabaseCredentials(@Nullable String clientIPAddress, boolean emailIdentifier,
            boolean externalAuthenticationCredential, @Nullable String twoFactorAuthenticationCode) {
        super(clientIPAddress, twoFactorAuthenticationCode);
        this.emailIdentifier = emailIdentifier;
        this.externalAuthenticationCredential = externalAuthenticationCredential;
    }

    public static DatabaseCredentials withPassword(@Nullable String clientIPAddress, boolean emailIdentifier,
            @Nullable CheckablePassword password, @Nullable String twoFactorAuthenticationCode) {
        return new WithPassword(clientIPAddress, emailIdentifier, password, twoFactorAuthenticationCode);
    }

    public static DatabaseCredentials external(@Nullable String clientIPAddress, boolean emailIdentifier) {
        return new DatabaseCredentials(clientIPAddress, emailIdentifier, true, null);
    }

    public boolean isEmailIdentifier() {
        return emailIdentifier;
    }

    public boolean isExternalAuthenticationCredential() {
        return externalAuthenticationCredential;
    }

    private static final class WithPassword extends DatabaseCredentials implements Credentials.PasswordCredentials {
        private final CheckablePassword password;

        private WithPassword(@Nullable String clientIPAddress, boolean emailIdentifier,
                @Nullable CheckablePassword password, @Nullable String twoFactorAuthenticationCode) {
            super(clientIPAddress, emailIdentifier, false, twoFactorAuthenticationCode);
            this.password = password;
        }

        @Override
        @Nullable
        public CheckablePassword getPassword() {
            return password;
        }
    }
}
