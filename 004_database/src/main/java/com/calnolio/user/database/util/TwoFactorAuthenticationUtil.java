/*
 * Creates TOTP secrets and computes the current six-digit TOTP code for a secret with the
 * GoogleAuthenticator library, returning both wrapped in Password.
 */
package com.calnolio.user.database.util;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import ln.base_data.text.Password;

import org.jetbrains.annotations.NotNull;

public class TwoFactorAuthenticationUtil {

   @NotNull
   public static Password getTotpPassword(Password totpSecret) {
      GoogleAuthenticator googleAuthenticator = new GoogleAuthenticator();
      // For example, a code of 42 is formatted below as "000042".
      int totpPassword = googleAuthenticator.getTotpPassword(totpSecret.stringValue());
      // Make sure that leading zeros get included.
      return Password.valueOf(String.format("%06d", totpPassword));
   }

   @NotNull
   public static Password createSecret() {
      // Only the key of the generated credentials is kept as the shared secret.
      String secret = new GoogleAuthenticator().createCredentials().getKey();
      return Password.valueOf(secret);
   }
}
