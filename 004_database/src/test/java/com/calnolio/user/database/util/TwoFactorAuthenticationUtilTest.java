/*
 * Checks that the TOTP code for a new secret equals the one the GoogleAuthenticator library
 * computes for it.
 */
package com.calnolio.user.database.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import ln.base_data.text.Password;

import org.junit.jupiter.api.Test;

class TwoFactorAuthenticationUtilTest {

    @Test
    void theCodeOfANewSecretIsTheOneGoogleAuthComputes() {
        Password secret = TwoFactorAuthenticationUtil.createSecret();
        int expected = new GoogleAuthenticator().getTotpPassword(secret.stringValue());
        // The library returns an int, so it is padded to six digits: 42 becomes "000042".
        assertEquals(String.format("%06d", expected), TwoFactorAuthenticationUtil.getTotpPassword(secret).stringValue());
    }
}
