/*
 * Serializable holder for one user's authentication settings: whether an authenticator is used, an
 * initial and a current flag for external authentication, and the salted password hash. All four
 * fields are final and set only by the constructor, and the class exposes them through getters
 * alone. Changing any setting therefore means building a new instance.
 */
package com.calnolio.user.shared.container;

import com.calnolio.lisa.security.SaltedPasswordHash;

import java.io.Serializable;

public class UserAuthenticationProperties implements Serializable
{

  private final boolean useAuthenticator;
  private final boolean initialUseExternalAuthenticationState;
  private final boolean useExternalAuthentication;
  private final SaltedPasswordHash password;

  public UserAuthenticationProperties(final boolean useAuthenticator,
      final boolean initialUseExternalAuthenticationState,
      final boolean useExternalAuthentication, final SaltedPasswordHash password) {
    super();
    this.useAuthenticator = useAuthenticator;
    this.initialUseExternalAuthenticationState =
        initialUseExternalAuthenticationState;
    this.useExternalAuthentication = useExternalAuthentication;
    this.password = password;
  }

  public boolean isUseAuthenticator()
  {
    return this.useAuthenticator;
  }

  public boolean isInitialUseExternalAuthenticationState()
  {
    return this.initialUseExternalAuthenticationState;
  }

  public boolean isUseExternalAuthentication()
  {
    return this.useExternalAuthentication;
  }

  public SaltedPasswordHash getPassword()
  {
    return this.password;
  }
}
