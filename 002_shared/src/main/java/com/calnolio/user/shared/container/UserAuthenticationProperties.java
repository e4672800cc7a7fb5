package com.calnolio.user.shared.container;

import com.calnolio.lisa.security.c;

import java.io.Serializable;

public class UserAuthenticationProperties implements Serializable
{

  private final boolean useAuthenticator;
  private final boolean initialUseExternalAuthenticationState;
  private final boolean useExternalAuthentication;
  private final c password;

  public UserAuthenticationProperties(final boolean useAuthenticator,
      final boolean initialUseExternalAuthenticationState,
      final boolean useExternalAuthentication, final c password) {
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

  public c getPassword()
  {
    return this.password;
  }
}
