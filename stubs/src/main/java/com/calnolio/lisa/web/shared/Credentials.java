// Stand-in for the maker's com.calnolio.lisa.web.shared.Credentials: what a client presents to log in.
package com.calnolio.lisa.web.shared;

import com.calnolio.lisa.security.CheckablePassword;

import org.jetbrains.annotations.Nullable;

public abstract class Credentials {
    private final String clientIPAddress;
    private final String twoFactorAuthenticationCode;

    protected Credentials(@Nullable String clientIPAddress, @Nullable String twoFactorAuthenticationCode) {
        this.clientIPAddress = clientIPAddress;
        this.twoFactorAuthenticationCode = twoFactorAuthenticationCode;
    }

    @Nullable
    public String getClientIPAddress() {
        return clientIPAddress;
    }

    @Nullable
    public String getTwoFactorAuthenticationCode() {
        return twoFactorAuthenticationCode;
    }

    /**
     * Credentials that carry a password.
     */
    public interface PasswordCredentials {

        @Nullable
        CheckablePassword getPassword();
    }
}
