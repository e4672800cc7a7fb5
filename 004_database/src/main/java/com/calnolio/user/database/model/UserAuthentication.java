package com.calnolio.user.database.model;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.security.CheckablePassword;
import com.calnolio.lisa.security.SaltedPasswordHash;
import com.calnolio.lisa.web.shared.LNAuthenticateException;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Methoden für die Benutzerauthentifizierung wie Passwort-Sicherheit und
 * Zwei-Faktor-Authentifizierung.
 */
public interface UserAuthentication {

  boolean usesAuthenticator();

  boolean setUseAuthenticator(boolean newUseAuthenticator);

  void renewTwoFactorAuthenticationSecret();

  byte[] getSalt();

  /**
   * Gibt an, ob das Kennwort abgelaufen ist
   * @return <code>true</code>, wenn das Kennwort abgelaufen ist
   */
  boolean isPasswordExpired();

  /**
   * Setter für Kennwort-Ablauf
   * @param isPasswordExpired <code>true</code>, wenn das Kennwort abgelaufen ist,
   *                          <code>false</code>, wenn das Kennwort nicht gewechselt werden muss
   *
   * @return true, wenn das Ablaufdatum geändert wurde
   */
  default boolean setPasswordExpired(boolean isPasswordExpired) {
    // Default variant: it sends a notification and treats the change as a logged event.
    return setPasswordExpired(isPasswordExpired, true, true);
  }

  /**
   * Setzt das Ablaufdatum des Kennworts, ohne E-Mail-Versand.
   *
   * @param isPasswordExpired Soll das Kennwort als abgelaufen/neu gesetzt werden?
   * @return true, wenn das Ablaufdatum geändert wurde
   */
  default boolean setPasswordExpiredInternally(boolean isPasswordExpired) {
    // Neither sends a notification nor treats the change as a logged event.
    return setPasswordExpired(isPasswordExpired, false, false);
  }

  /**
   * Setter für Kennwort-Ablauf
   * @param isPasswordExpired <code>true</code>, wenn das Kennwort abgelaufen ist,
   *                          <code>false</code>, wenn das Kennwort nicht gewechselt werden muss
   *
   * @param sendNotification  <code>true</code>  a Notification will be send to the user,
   *                          <code>false</code> no Notification will be send to the user
   *
   * @param isALoggableEvent Should this be handled as an logged event?
   *
   * @return                  <code>true</code> if the password-expires has been changed,
   *                          <code>false</code> if the password-expires has not been changed
   */
  boolean setPasswordExpired(boolean isPasswordExpired, boolean sendNotification, boolean isALoggableEvent);

  /**
   * checks if the delivered password is correct or not
   */
  void checkPassword(CheckablePassword enteredPassword) throws LNAuthenticateException;

  /**
   * Setzt ein neues Kennwort.
   * @param oldPasswordEncrypted Das alte Kennwort (if the user is not allowed overwrite the password then it can be null)
   * @param newPasswordEncrypted Das neue Kennwort
   * @param isPasswordExpired gibt an, ob das Kennwort als abgelaufen gesetzt werden soll
   */
  void setPassword(@Nullable CheckablePassword oldPasswordEncrypted,
                   @NotNull SaltedPasswordHash newPasswordEncrypted,
                   boolean isPasswordExpired) throws IllegalUserActionException, LNAuthenticateException;

  /**
   * Unlike setPassword, both the old and the new hash are required here.
   */
  void changePassword(@NotNull SaltedPasswordHash oldPasswordEncoded,
                      @NotNull SaltedPasswordHash newPasswordEncoded,
                      @Nullable String description) throws LNAuthenticateException;

  /**
   * Externe Authentifizierung wird verwendet oder nicht
   * @param use <code>true</code>, wenn die Authentifizierung extern erfolgen soll
   */
  void setUseExternalAuthentication(boolean use, @Nullable SaltedPasswordHash password);

  /**
   * Pairs with setUseExternalAuthentication.
   */
  boolean isExternalAuthenticationUser();

  /**
   * sind infos aus dem anfangs gesendeten Email vorhanden die auch tatsächlich dem Benutzer mitgeteilt wurden
   */
  boolean isActivationMailSent();

  UTC_MS getLastSuccessfulLogin();

  UTC getLastLoginTime();

  void generateNewPasswordAndSendMail(@NotNull UIText emailText, int maxAttempts);

  LNAuthenticateException createLoginDelayException(boolean isTooMuchTries);

  /**
   * Takes only the new password. No old password is checked through this signature.
   */
  void changePasswordForServerAdministrator(@NotNull SaltedPasswordHash newPasswordEncoded);

  /**
   * Setzt die (neue) IP Adressen Whitelist.
   * @param ipAddresses IP Adressen die zugelassen sind.
   * @return Methode liefert <code>true</code>, wenn die Änderung durchgeführt wurde, <code>false</code>, wenn keine
   * Änderung vorgenommen wurde.
   */
  boolean setIpWhitelist(@NotNull List<String> ipAddresses);

  /**
   *
   * @param clientIPAddress IP Adresse des Clients, von dem aus gerade auf den Server zugegriffen wird
   * @throws LNAuthenticateException wenn der Zugriff verboten ist, weil die Client IP Adressen nicht auf der Whitelist
   *                                 steht.
   */
  void checkIpWhitelist(@Nullable String clientIPAddress) throws LNAuthenticateException;
}
