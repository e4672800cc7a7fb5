package com.calnolio.user.shared.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.time.point.UTC_MS;

/**
 * <p/>
 * Die Klasse <code>LoginAttemptStatusContainer</code> enthält Informationen
 * bzgl. des letzten Loginversuchs und der fehlgeschlagenen Loginversuche.
 * </p>
 */
public class LoginAttemptStatusContainer implements Serializable
{

  /**
   * Zeitpunkt des letzten Loginversuchs
   */
  private final UTC_MS lastLogin;

  /**
   * Zeitpunkt der fehlgeschlagenen Loginversuche seit dem letzten Loginversuch.
   */
  private final List<LoginAttemptContainer> failedAttempts = new ArrayList<>();

  /**
   * <p/>
   * Erzeugt einen <code>LoginAttemptStatusContainer</code>
   * </p>
   *
   * @param lastLogin the lastLogin
   * @param failedAttempts the failedAttempts
   */
  public LoginAttemptStatusContainer(final UTC_MS lastLogin,
                                     final List<LoginAttemptContainer> failedAttempts)
  {
    super();
    this.lastLogin = lastLogin;
    // The given list is copied, so later changes to the caller's list do not show here. A null
    // list throws NullPointerException.
    this.failedAttempts.addAll(failedAttempts);
  }

  /**
   * <p/>
   * Liefert den Zeitpunkt des letzten Loginversuchs
   * </p>
   *
   * @return der Zeitpunkt des letzten Loginversuchs
   */
  public UTC_MS getLastLogin()
  {
    return this.lastLogin;
  }

  /**
   * Fehlgeschlagene Loginversuche seit dem letzten Loginversuch.
   *
   * @return fehlgeschlagene Loginversuche seit dem letzten Loginversuch.
   */
  public List<LoginAttemptContainer> getFailedAttempts()
  {
    // Returns the internal list itself, so changes made through it alter this container.
    return failedAttempts;
  }
}
