/*
 * Keeps a user's persisted login state and enforces it when the user logs in or changes a
 * password. That state is a salted password digest, a newest-first list of earlier digests, a
 * two-factor secret and flag, an external-authentication flag and an IP allow list. New users
 * enter through the first constructor; stored users enter through the XML constructor, which reads
 * the same layout that writeXml writes. Time-bound state such as last login, login locks and the
 * password's invalid-after time lives in UserMetaDataService, keyed by the user's object ID.
 * authenticate checks the authentication method, locks, the two-factor code, the password and then
 * expiry, in that order. Every stored digest must be made with passwordSalt, so the salt is set
 * before storePassword runs, and verifyPassword checks it again.
 */
package com.calnolio.user.database.model;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.AuthenticationMethodParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.security.CheckablePassword;
import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.security.SaltedPasswordHash;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.user.database.eventsource.eventlayer.UserMetaDataService;
import com.calnolio.user.database.util.TwoFactorAuthenticationUtil;
import com.calnolio.user.server.AbstractServerConfig;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.UserType;
import com.calnolio.user.shared.misc.UserKeys;
import com.calnolio.user.shared.misc.UserPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.permission.Permission;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.time.period.Months;
import ln.base_data.time.period.Time;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentByteArray;
import ln.imdb.persistent.collections.PersistentList;
import ln.mail.DefaultMailRecipient;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent delegate that holds one user's authentication settings. Most changes call
 * user.scheduleModelEditEvent so that the owning user is marked as edited.
 */
@Persistent
public final class UserAuthenticationDelegate extends DefaultPersistentObject implements UserAuthentication {

    private User user;
    /**
     * One salt shared by the current digest and by the entries in previousPasswords; it changes
     * only when a new salt is generated or loaded.
     */
    private PersistentByteArray passwordSalt;
    /**
     * Digest of the current password; it is set to an empty array while external authentication is
     * on.
     */
    private PersistentByteArray passwordDigest;
    /**
     * Earlier digests, newest first, because storePassword inserts at index 0. Index 0 is the
     * digest of the current password.
     */
    private PersistentList<PersistentByteArray> previousPasswords;
    private PersistentList<String> ipWhitelist;
    @NotNull
    private Date passwordCreationDate;
    @NotNull
    private Password twoFactorAuthenticationSecret;
    private boolean useTwoFactorAuthentication;
    private boolean useExternalAuthentication;
    private boolean activationMailSent;

    UserAuthenticationDelegate(@NotNull User user,
                               @Nullable SaltedPasswordHash password,
                               boolean useExternalAuthentication,
                               boolean useTwoFactorAuthentication,
                               @NotNull UTC passwordExpirationTime) {
        this.passwordSalt = new PersistentByteArray();
        this.passwordDigest = new PersistentByteArray();
        this.previousPasswords = new PersistentArrayList<>();
        this.ipWhitelist = new PersistentArrayList<>();
        passwordCreationDate = Date.NIL;
        twoFactorAuthenticationSecret = Password.NIL;
        this.user = user;

        PasswordSecurity passwordSecurity = UserModelHolder.current().getUserModel().getPasswordSecurity();
        // Both the mailed login data and the two-factor setup need mail, so SMTP is checked first.
        // The password's validity then stretches past the given expiration by the configured
        // hours, for example expiration plus 48 hours when 48 is configured.
        if (passwordSecurity.isSendLoginDataAsEMail() || useTwoFactorAuthentication) {
            checkSmtpConfigured(user);
            UTC newExpirationTime = passwordExpirationTime.add(Time.valueOf(passwordSecurity.getAcceptLoginDataInHours(), 0, 0));
            UserMetaDataService.get().setPasswordInvalidAfter(user.getObjectID(), newExpirationTime);
        }
        // The flag decides whether the setup mail runner is queued after the database access, and
        // whether setTwoFactorAuthentication informs the user.
        boolean createdPasswordExpired = expiresWithinOneDay(passwordExpirationTime);
        // The salt must be in place before setExternalAuthenticationInternally can call
        // storePassword, which rejects a hash whose salt differs from this one.
        this.passwordSalt.setArray(
                password == null ? PasswordHashing.createSalt() : password.getSalt(),
                false);
        setExternalAuthenticationInternally(useExternalAuthentication, password,
                new PostAccessExecutor("setExternalAuthentication", createdPasswordExpired));
        setTwoFactorAuthentication(useTwoFactorAuthentication, createdPasswordExpired, false);
    }

    UserAuthenticationDelegate(@NotNull User user, LNElement element) {
        this.passwordSalt = new PersistentByteArray();
        this.passwordDigest = new PersistentByteArray();
        this.previousPasswords = new PersistentArrayList<>();
        this.ipWhitelist = new PersistentArrayList<>();
        this.passwordCreationDate = Date.NIL;
        this.twoFactorAuthenticationSecret = Password.NIL;
        this.user = user;

        // The attribute name "useKerberos" holds the external-authentication flag and must match
        // writeXml. External users get a fresh salt, because no digest is stored for them.
        this.useExternalAuthentication = XMLUtil.getBoolean(element, "useKerberos", false);
        if (useExternalAuthentication) {
            passwordSalt.setArray(PasswordHashing.createSalt(), false);
        } else {
            this.loadPasswordFromXml(element);
        }
        this.loadLastLoginTime(element);
        this.loadLoginLock(element);

        useTwoFactorAuthentication = XMLUtil.getBoolean(element, "useAuthenticator", false);
        // Reads the secret as written by writeXml; an attribute holding the string form of NIL
        // loads back as the same string.
        twoFactorAuthenticationSecret = Password.valueOf(XMLUtil.getString(element, "authenticatorSecret"));
        activationMailSent = XMLUtil.getBoolean(element, "activationMailSent", false);

        loadPasswordInvalidAfter(element);
        this.loadIpWhitelist(element);
    }

    private void loadPasswordInvalidAfter(LNElement element) {
        // The attribute is optional. A present but undecodable value aborts the load with
        // IllegalStateException instead of being skipped.
        if (XMLUtil.containsAttribute(element, "passwordInvalidAfter")) {
            try {
                UTC passwordInvalidAfter = UTC.TYPE.decode(XMLUtil.getString(element, "passwordInvalidAfter"));
                UserMetaDataService.get().setPasswordInvalidAfter(user.getObjectID(), passwordInvalidAfter);
            } catch (DecodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void loadLoginLock(LNElement element) {
        LNElement loginLockElement = element.getChild("LoginLock");
        if (loginLockElement != null) {
            UserMetaDataService.get().loginLockLegacy(user.getObjectID(), loginLockElement);
        }
    }

    /**
     * Reads the legacy numeric attribute first, where a value of 0 or less becomes UTC.NIL. It
     * falls back to the XML-encoded UTC attribute, and when neither attribute exists the user's
     * stored last login time is left unchanged.
     */
    private void loadLastLoginTime(LNElement element) {
        UTC lastLoginTime = null;
        if (XMLUtil.containsAttribute(element, "lastLoginTime")) {
            long time = XMLUtil.getLong(element, "lastLoginTime");
            lastLoginTime = time > 0 ? UTC.valueOf(time) : UTC.NIL;
        } else if (XMLUtil.containsAttribute(element, "lastLoginTimeInUTC")) {
            lastLoginTime = Encodings.decodeFromXML(XMLUtil.getString(element, "lastLoginTimeInUTC"));
        }
        if (lastLoginTime != null) {
            user.setLastLoginTime(lastLoginTime);
        }
    }

    @Override
    public boolean usesAuthenticator() {
        return useTwoFactorAuthentication;
    }

    @Override
    public void renewTwoFactorAuthenticationSecret() {
        // The secret is renewed only while two-factor authentication is on, and the new secret is
        // sent to the user's e-mail address.
        String userName = user.getName().stringValue();
        if (!useTwoFactorAuthentication) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Für den Benutzer '%1' ist die 2-Faktor-Authentifizierung nicht aktiviert.")
                    .param("%1", user.getName()).build());
        }
        twoFactorAuthenticationSecret = TwoFactorMailer.renewSecretAndSendEMail(
                new DefaultMailRecipient(user.getContactDetailsDelegate().getEMail(), userName),
                user.buildDataFormatContext(),
                false);
    }

    @Override
    public boolean isPasswordExpired() {
        // External users and a NIL creation date never expire, while Date.FIRST always means
        // expired. Otherwise, with periodic change on, the password expires on its next change
        // date, so a change date equal to today already counts as expired.
        if (!useExternalAuthentication && !passwordCreationDate.isNIL()) {
            if (passwordCreationDate.equals(Date.FIRST)) {
                return true;
            }

            PasswordSecurity security = UserModelHolder.current().getUserModel().getPasswordSecurity();
            if (security.isChangePasswordPeriodically()) {
                Date nextChange = nextPasswordChangeDate();
                if (nextChange.isNIL()) {
                    return false;
                }

                return Date.today().compareTo(nextChange) >= 0;
            }
        }

        return false;
    }

    @Override
    public boolean setPasswordExpired(boolean value, boolean addChangeEventBesidesAdministratorChange, boolean checkChangeOptionsPermission) {
        // Returns true only when the expiry state actually changes. Expiring writes Date.FIRST,
        // and un-expiring writes today, which also restarts the periodic interval.
        if (value != isPasswordExpired()) {
            if (checkChangeOptionsPermission && !SecurityManager.current().canChangePasswordsManually()) {
                throw new IllegalStateException("Changing of password options not allowed!");
            }

            // The numeric code passed to the change-event service is picked by the new value;
            // server administrators get no change event.
            if (addChangeEventBesidesAdministratorChange && this.user.getUserType() != UserType.SERVER_ADMINISTRATOR) {
                ChangeEventService.get().create(this.user, value ? 1039 : 1040, new ChangeEventParameter[0]);
            }

            this.passwordCreationDate = value ? Date.FIRST : Date.today();
            this.user.scheduleModelEditEvent();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public byte[] getSalt() {
        return passwordSalt.getArray(false);
    }

    @Override
    public void checkPassword(CheckablePassword password) throws LNAuthenticateException {
        this.verifyPassword(password, LNAuthenticateException.ErrorType.INVALID_PASSWORD);
    }

    @Override
    public void setPassword(@Nullable CheckablePassword oldPassword, @NotNull SaltedPasswordHash newPassword, boolean checkPreviousPasswords) throws LNAuthenticateException {
        // A null old password skips verification, for callers that may set a password directly.
        // Any failure is reported as INVALID_OLD_PASSWORD whatever the cause.
        if (oldPassword != null) {
            try {
                this.checkPassword(oldPassword);
            } catch (LNAuthenticateException e) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_OLD_PASSWORD);
            }
        }
        // This compares only against the current digest; applyNewPassword then checks the saved
        // history when reuse is forbidden.
        if (checkPreviousPasswords && Util.equals(this.passwordDigest.getArray(false), newPassword.getDigest())) {
            throw new IllegalUserActionException(Text.valueOf("Password unchanged!"), "PasswordUnchanged");
        } else {
            this.applyNewPassword(newPassword);
        }
    }

    @Override
    public void changePassword(@NotNull SaltedPasswordHash oldPassword, @NotNull SaltedPasswordHash newPassword, @Nullable String twoFactorAuthenticationCode) throws LNAuthenticateException {
        // Two-factor is checked against the rich-client login permission before the old password.
        // So when two-factor applies, a wrong old password reports AUTHENTICATOR_CODE_WRONG, the
        // same error a wrong code gives.
        LNAuthenticateException.ErrorType authErrorTypeTwoFactor = this.resolveTwoFactorErrorType(twoFactorAuthenticationCode,
                UserPermissions.LoginPermissions.LoginRichClientPermission, LNAuthenticateException.ErrorType.INVALID_OLD_PASSWORD);
        try {
            this.checkPassword(oldPassword);
        } catch (LNAuthenticateException e) {
            throw new LNAuthenticateException(authErrorTypeTwoFactor);
        }

        this.applyNewPassword(newPassword);
    }

    @Override
    public void changePasswordForServerAdministrator(@NotNull SaltedPasswordHash newPassword) {
        // Skips the old-password check, the reuse check, the confirmation-code reset and the edit
        // event; it only stores the digest after the salt check.
        this.storePassword(newPassword);
    }

    @Override
    public boolean setUseAuthenticator(boolean use) {
        // The user is always informed and the permission is always checked, unlike the constructor
        // path.
        return setTwoFactorAuthentication(use, true, true);
    }

    @Override
    public LNAuthenticateException createLoginDelayException(boolean withRemainingTime) {
        // The error type follows whether two-factor is on, so the delay message names the same
        // kind of failure that a normal rejection would.
        LNAuthenticateException.ErrorType errorType = useTwoFactorAuthentication
                ? LNAuthenticateException.ErrorType.AUTHENTICATOR_CODE_WRONG
                : LNAuthenticateException.ErrorType.INVALID_USER_OR_PASSWORD;
        return LNAuthenticateException.createLoginDelay(errorType,
                UserMetaDataService.get().getLoginLockUntil(user.getObjectID()), withRemainingTime);
    }

    @Override
    public final void setUseExternalAuthentication(boolean useExternal, @Nullable SaltedPasswordHash newMethodPassword) {
        if (!SecurityManager.current().canChangePasswordsManually()) {
            throw new IllegalStateException("Changing of password options not allowed!");
        } else {
            // The change event is created after the internal switch, so its parameter carries the
            // new value of useExternalAuthentication. Runnable::run sends any activation mail at
            // once instead of deferring it.
            if (useExternalAuthentication != useExternal) {
                this.setExternalAuthenticationInternally(useExternal, newMethodPassword, Runnable::run);
                ChangeEventService.get().create(user, 1043,
                        new ChangeEventParameter[]{new AuthenticationMethodParameter(useExternalAuthentication)});
            }
        }
    }

    @Override
    public boolean isExternalAuthenticationUser() {
        return this.useExternalAuthentication;
    }

    @Override
    @NotNull
    public UTC getLastLoginTime() {
        return UserMetaDataService.get().getLastLoginTime(user.getObjectID());
    }

    @Override
    public UTC_MS getLastSuccessfulLogin() {
        return UserMetaDataService.get().getLastSuccessfulLogin(user.getObjectID());
    }

    @Override
    public boolean isActivationMailSent() {
        return this.activationMailSent;
    }

    @Override
    public void generateNewPasswordAndSendMail(@NotNull UIText mailSubject, int validityInHours) {
        Time additionalTime = Time.valueOf(validityInHours, 0, 0);
        UTC newPasswordInvalidAfter;
        // The validity window starts at the end of an initial lock if there is one, otherwise now.
        // Example: no lock and 24 hours gives now plus 24 hours.
        if (UserMetaDataService.get().isInitiallyLocked(user.getObjectID())) {
            UTC lockedUntil = UserMetaDataService.get().getInitiallyLockedUntil(user.getObjectID());
            newPasswordInvalidAfter = lockedUntil.add(additionalTime);
        } else {
            newPasswordInvalidAfter = UTC.now().add(additionalTime);
        }
        UserMetaDataService.get().setPasswordInvalidAfter(user.getObjectID(), newPasswordInvalidAfter);

        SaltedPasswordHash password = UserUtil.sendInitialPasswordEmail(user, mailSubject);
        // The generated hash has its own salt, so the salt is stored before storePassword, whose
        // salt comparison would otherwise throw.
        this.passwordSalt.setArray(password.getSalt(), false);
        this.storePassword(password);
        this.setPasswordExpiredInternally(true);
        this.activationMailSent = true;
    }

    @Override
    public boolean setIpWhitelist(@NotNull List<String> ipWhitelist) {
        // Returns false when nothing changes. Otherwise the contents are replaced in place, so the
        // persistent list instance stays the same.
        if (this.ipWhitelist.equals(ipWhitelist)) {
            return false;
        }
        this.ipWhitelist.clear();
        this.ipWhitelist.addAll(ipWhitelist);
        return true;
    }

    @Override
    public void checkIpWhitelist(@Nullable String ipAddress) throws LNAuthenticateException {
        // The checker gets a read-only view, so it cannot change the stored list.
        IpWhitelistChecker.checkIpWhitelist(ipAddress, Collections.unmodifiableList(ipWhitelist));
    }

    void writeXml(LNElement element) {
        element.setAttribute("useKerberos", XMLUtil.toString(this.useExternalAuthentication));
        // External users write no Password or PreviousPassword elements; loadPasswordFromXml then
        // never runs for them on load.
        if (!this.useExternalAuthentication) {
            LNElement passwordElement = new LNElement("Password");
            passwordElement.setAttribute("passwordDigest", XMLUtil.toString(this.passwordDigest.getArray(false)));
            passwordElement.setAttribute("passwordSalt", XMLUtil.toString(this.passwordSalt.getArray(false)));
            passwordElement.setAttribute("creationDate", Encodings.encodeToXML(passwordCreationDate));
            element.addChild(passwordElement);
            for (PersistentByteArray digest : previousPasswords) {
                LNElement previousPasswordElement = new LNElement("PreviousPassword");
                previousPasswordElement.setAttribute("passwordDigest", XMLUtil.toString(digest.getArray(false)));
                element.addChild(previousPasswordElement);
            }
        }
        element.setAttribute("activationMailSent", XMLUtil.toString(this.activationMailSent));
        element.setAttribute("useAuthenticator", XMLUtil.toString(this.useTwoFactorAuthentication));
        element.setAttribute("authenticatorSecret", XMLUtil.toString(twoFactorAuthenticationSecret.stringValue()));
        for (String ipEntry : ipWhitelist) {
            LNElement ipElement = new LNElement("IpWhitelistEntry");
            ipElement.setAttribute("address", XMLUtil.toString(ipEntry));
            element.addChild(ipElement);
        }
    }

    void exportStatus(Map<String, Object> buffer) {
        // The keys here are what consumers of the status map see; the whitelist is copied into a
        // plain ArrayList, separate from the persistent list.
        buffer.put("is_expired", this.isPasswordExpired() ? true : false);
        buffer.put("useExternalAuthentication", this.useExternalAuthentication ? true : false);
        buffer.put("useAuthenticator", this.useTwoFactorAuthentication ? true : false);
        buffer.put("ipWhitelist", new ArrayList<>(ipWhitelist));
    }

    @NotNull
    Date nextPasswordChangeDate() {
        // External users and a NIL creation date have no next change. Date.FIRST yields a date
        // even when periodic change is off, because the periodicity base is applied to that
        // creation date.
        if (!this.useExternalAuthentication && !this.passwordCreationDate.isNIL()) {
            PasswordSecurity security = UserModelHolder.current().getUserModel().getPasswordSecurity();
            if (security.isChangePasswordPeriodically() || this.passwordCreationDate.equals(Date.FIRST)) {
                return security.getPeriodicityBase().createDate(this.passwordCreationDate, security.getInterval());
            }
        }

        return Date.NIL;
    }

    int getFailedLoginAttempts() {
        return UserMetaDataService.get().getFailedLoginAttempts(user.getObjectID());
    }

    void authenticate(DatabaseAccessType accessType, Credentials credentials) throws LNAuthenticateException {
        // The order matters: a wrong authentication method or an active lock rejects the login
        // before any secret is compared.
        this.verifyExternalAuthentication(credentials);
        this.checkAccountLock();
        if (credentials instanceof Credentials.PasswordCredentials) {
            CheckablePassword password = ((Credentials.PasswordCredentials) credentials).getPassword();
            LNAuthenticateException.ErrorType errorType = LNAuthenticateException.ErrorType.INVALID_PASSWORD;
            // With a null password, two-factor is not checked and verifyPassword raises its
            // general authentication error instead.
            if (password != null) {
                errorType = this.resolveTwoFactorErrorType(credentials.getTwoFactorAuthenticationCode(),
                        accessType.getRequiredAccessPermission(), errorType);
            }
            this.verifyPassword(password, errorType);
            // Expiry is checked only after the password matched, so only a caller who knows the
            // password learns that it is expired.
            if (this.isPasswordExpired()) {
                if (this.user.getUserType() == UserType.SERVER_ADMINISTRATOR) {
                    throw LNAuthenticateException.createForExpiredAdminPassword(this.user.getName());
                } else {
                    throw LNAuthenticateException.createForExpiredPassword(this.user.getName());
                }
            }
        }
    }

    private void verifyExternalAuthentication(Credentials credentials) throws LNAuthenticateException {
        boolean useExternal = false;
        // Only DatabaseCredentials can claim external authentication; every other credential type
        // counts as internal.
        if (credentials instanceof DatabaseCredentials) {
            useExternal = ((DatabaseCredentials) credentials).isExternalAuthenticationCredential();
        }
        if (this.useExternalAuthentication != useExternal) {
            AbstractServerConfig config = AbstractServerConfig.getInstance();
            if (config.isExternalAuthenticationActive()) {
                // While external authentication is active on the server, the error type depends on
                // which method the user is set to; otherwise a database error type is used.
                throw LNAuthenticateException.createInvalidUserOrPassword(config.getErrorTypeByExternalAuthentication(this.useExternalAuthentication));
            } else {
                throw LNAuthenticateException.createForDatabaseErrorType();
            }
        }
    }

    private void checkAccountLock() throws LNAuthenticateException {
        // A timed login delay is checked before the permanent user lock, so a delayed user gets
        // the remaining-time exception first.
        if (UserMetaDataService.get().isLockInEffect(user.getObjectID())) {
            throw this.createLoginDelayException(true);
        } else {
            if (this.user.isLocked()) {
                LNAuthenticateException exception = this.createUserLockedException();
                exception.setAttemptedUserName(this.user.getName());
                throw exception;
            }

            if (this.user.isLocked()) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_IS_LOCKED);
            }
        }
    }

    private void checkPasswordReuse(@NotNull SaltedPasswordHash newPassword) throws LNAuthenticateException {
        PasswordSecurity passwordSecurity = UserModelHolder.current().getUserModel().getPasswordSecurity();
        if (passwordSecurity.isPasswordReuseNotAllowed()) {
            // Checks at most the configured count of newest digests, starting with the current
            // one. Example: 3 configured and 5 saved checks indices 0 to 2.
            int passwordsToCheck = Math.min(passwordSecurity.getNumberOfOldPasswordsToSave(), previousPasswords.size());
            for (int i = 0; i < passwordsToCheck; ++i) {
                if (Util.equals(newPassword.getDigest(), previousPasswords.get(i).getArray(false))) {
                    throw LNAuthenticateException.createWrongCharacter(
                            PasswordSecurityConfiguration.createIllegalPasswordException(
                                    UIText.textDE("Ihr Kennwort darf nicht mit den letzten %1 Kennwörtern übereinstimmen.")
                                            .param("%1", passwordSecurity.getNumberOfOldPasswordsToSave()).build()));
                }
            }
        }
    }

    private LNAuthenticateException createUserLockedException() {
        return new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_IS_LOCKED);
    }

    private void verifyPassword(CheckablePassword password, LNAuthenticateException.ErrorType errorType) throws LNAuthenticateException {
        if (password == null) {
            throw this.createAuthenticationError();
        } else {
            // only salted hashes with this user's salt can be compared
            if (!(password instanceof SaltedPasswordHash)
                    || !Arrays.equals(((SaltedPasswordHash) password).getSalt(), this.getSalt())) {
                throw new IllegalStateException("compared uncomparable password hashes");
            }

            byte[] digest = this.passwordDigest.getArray(false);
            // A null digest means no password was ever set; external users instead hold an empty
            // array.
            if (digest == null) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.NO_PASSWORD_SET);
            } else {
                UTC passwordInvalidAfter = UserMetaDataService.get().getPasswordInvalidAfter(user.getObjectID());
                // A correct password is still rejected once the invalid-after time has passed; a
                // NIL invalid-after time means there is no limit.
                if (!password.matches(digest) || (!passwordInvalidAfter.isNIL() && passwordInvalidAfter.isBefore(UTC.now()))) {
                    throw new LNAuthenticateException(errorType);
                }
            }
        }
    }

    private LNAuthenticateException createAuthenticationError() {
        final AbstractServerConfig config = AbstractServerConfig.getInstance();
        // The same choice of error as in verifyExternalAuthentication, used when no password was
        // supplied.
        return this.useExternalAuthentication && config.isExternalAuthenticationActive()
                ? LNAuthenticateException.createInvalidUserOrPassword(config.getErrorTypeByExternalAuthentication(this.useExternalAuthentication))
                : LNAuthenticateException.createForDatabaseErrorType();
    }

    private LNAuthenticateException.ErrorType resolveTwoFactorErrorType(String twoFactorAuthenticationCode, Permission accessPermission, LNAuthenticateException.ErrorType errorType) throws LNAuthenticateException {
        // Applies only when a secret exists, the flag is on and the given access permission
        // requires two-factor; otherwise the incoming error type is returned unchanged.
        if (!this.twoFactorAuthenticationSecret.isNIL() && this.useTwoFactorAuthentication
                && UserPermissions.LoginPermissions.useTwoFactorAuthentication(accessPermission)) {
            // From here on, a later password failure reports AUTHENTICATOR_CODE_WRONG, so callers
            // cannot tell a wrong password from a wrong code.
            errorType = LNAuthenticateException.ErrorType.AUTHENTICATOR_CODE_WRONG;
            Password totpPassword = TwoFactorAuthenticationUtil.getTotpPassword(twoFactorAuthenticationSecret);
            // The literal "noAuthCode" counts the same as a missing code and asks the client for
            // one.
            if (twoFactorAuthenticationCode == null || twoFactorAuthenticationCode.equals("noAuthCode")) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.AUTHENTICATOR_REQUIRED);
            }

            if (!totpPassword.stringValue().equals(twoFactorAuthenticationCode)) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.AUTHENTICATOR_CODE_WRONG);
            }
        }

        return errorType;
    }

    private boolean setTwoFactorAuthentication(boolean useTwoFactorAuthentication, boolean informUser, boolean isChangePasswordOptions) {
        // Returns false without any permission or e-mail check when the flag already has the
        // requested value.
        if (this.useTwoFactorAuthentication == useTwoFactorAuthentication) {
            return false;
        } else {
            if (isChangePasswordOptions && !SecurityManager.current().canChangePasswordsManually()) {
                throw new IllegalStateException("Changing of password options not allowed!");
            } else {
                String eMail = user.getContactDetailsDelegate().getEMail();
                // An e-mail address is required both to enable and to disable, because either
                // change may send a mail.
                if (eMail.isEmpty()) {
                    throw new IllegalUserActionException(UIText.textDE("Die 2-Faktor-Authentifizierung kann für den Benutzer '%1' nicht aktiviert " +
                            "werden, da für diesen Benutzer keine E-Mail-Adresse angegeben wurde.").param("%1", user.getName()).build());
                } else {

                    DefaultMailRecipient mailRecipient = new DefaultMailRecipient(eMail, user.getName().stringValue());
                    DataFormatContext dataFormatContext = user.buildDataFormatContext();
                    // Without informUser only the flag changes; the secret is neither renewed nor
                    // cleared and no mail is sent.
                    if (informUser) {
                        if (useTwoFactorAuthentication) {
                            twoFactorAuthenticationSecret = TwoFactorMailer.activateWithNewSecretAndSendEMail(mailRecipient,
                                    dataFormatContext, false);
                        } else {
                            TwoFactorMailer.deactivateAndSendEMail(mailRecipient, dataFormatContext, false);
                            twoFactorAuthenticationSecret = Password.NIL;
                        }
                    }
                    this.useTwoFactorAuthentication = useTwoFactorAuthentication;
                    this.user.scheduleModelEditEvent();
                    return true;
                }
            }
        }
    }

    private void setExternalAuthenticationInternally(boolean useExternalAuthentication, @Nullable SaltedPasswordHash newPassword, @NotNull Executor sendMailTrigger) {
        this.useExternalAuthentication = useExternalAuthentication;
        if (useExternalAuthentication) {
            // The digest is emptied rather than nulled, so stored external users keep an empty
            // digest array.
            this.passwordDigest.setArray(new byte[0], false);
            UserMetaDataService.get().externalAuthenticationActivated(user.getObjectID());
        } else {
            // When login data goes by mail, a generated password replaces any given newPassword.
            // The executor decides when that mail is sent: at once, after the database access, or
            // not at all.
            if (UserModelHolder.current().getUserModel().getPasswordSecurity().isSendLoginDataAsEMail()) {
                if (!AbstractServerConfig.getInstance().isSendingEmailActivated()) {
                    throw new IllegalUserActionException(UserUtil.buildNewUserMessage(user, UserActionErrorMessage.SMTP_CONFIG_NO_EMAIL_CONFIG_ERROR));
                } else {
                    sendMailTrigger.execute(() -> {
                        this.generateNewPasswordAndSendMail(UserKeys.ACTIVATION_MAIL_SUBJECT, UserModelHolder.current()
                                .getUserModel()
                                .getPasswordSecurity()
                                .getAcceptLoginDataInHours());
                        // Server administrators get no change event, as in setPasswordExpired.
                        if (this.user.getUserType() != UserType.SERVER_ADMINISTRATOR) {
                            ChangeEventService.get().create(this.user, 1067, new ChangeEventParameter[0]);
                        }

                    });
                }
            } else if (newPassword == null) {
                // Without mailed login data, switching back to internal needs an explicit
                // password, which is stored and marked expired so the user must change it.
                throw new IllegalUserActionException(Text.valueOf("Cannot deactivate external authentication without specifying a new password."));
            } else {
                this.storePassword(newPassword);
                this.setPasswordExpiredInternally(true);
            }
        }
    }

    private void storePassword(SaltedPasswordHash newPassword) {
        // Guards the invariant that all stored digests share passwordSalt.
        if (!Arrays.equals(newPassword.getSalt(), this.getSalt())) {
            throw new IllegalStateException("compared uncomparable password hashes");
        }
        this.passwordDigest.setArray(newPassword.getDigest(), false);
        PasswordSecurity passwordSecurity = UserModelHolder.current().getUserModel().getPasswordSecurity();
        if (passwordSecurity.isPasswordReuseNotAllowed()) {
            int passwordsToSave = passwordSecurity.getNumberOfOldPasswordsToSave();
            // The history is cut to the configured count and then the new digest is prepended.
            // Example: 3 allowed and 5 saved gives 3 after the cut and 4 after the insert.
            if (previousPasswords.size() > passwordsToSave) {
                previousPasswords.subList(passwordsToSave, previousPasswords.size()).clear();
            }

            previousPasswords.add(0, new PersistentByteArray(newPassword.getDigest(), false));
        }

        // Every stored password restarts the change interval from today, which also clears a
        // forced Date.FIRST expiry.
        passwordCreationDate = Date.today();
    }

    private void applyNewPassword(SaltedPasswordHash newPassword) throws LNAuthenticateException {
        // The reuse check runs before anything is written, so a rejected password leaves the
        // digest, the history and the dates untouched.
        this.checkPasswordReuse(newPassword);
        this.storePassword(newPassword);
        this.user.resetConfirmationCode();
        this.user.scheduleModelEditEvent();
    }

    private static boolean expiresWithinOneDay(UTC expiresAt) {
        // True when the expiry is less than one day ahead or already past. Example: an expiry 12
        // hours from now gives true, and 30 hours from now gives false.
        UTC todayExtended = UTC.now().add(Time.ONE_DAY);
        return todayExtended.isAfter(expiresAt);
    }

    private void checkSmtpConfigured(User user) {
        if (!AbstractServerConfig.getInstance().isSendingEmailActivated()) {
            throw new IllegalUserActionException(UserUtil.buildNewUserMessage(user, UserActionErrorMessage.SMTP_CONFIG_NO_EMAIL_CONFIG_ERROR));
        }
    }

    private void loadPasswordFromXml(LNElement element) {
        LNElement passwordElement = element.getChild("Password");
        // Only reached for non-external users, whose XML always holds a Password element as
        // written by writeXml.
        assert passwordElement != null;

        passwordDigest.setArray(XMLUtil.getByteArray(passwordElement, "passwordDigest"), false);
        if (XMLUtil.containsAttribute(passwordElement, "creationDate")) {
            passwordCreationDate = Encodings.decodeFromXML(XMLUtil.getString(passwordElement, "creationDate"));
        } else {
            // Older data has no creationDate, so one is derived from its legacy expiration fields.
            passwordCreationDate = parseExpirationDate(passwordElement);
        }

        List<LNElement> previousPasswordElements = element.getChildren("PreviousPassword");
        for (LNElement previousPasswordElement : previousPasswordElements) {
            this.previousPasswords.add(new PersistentByteArray(XMLUtil.getByteArray(previousPasswordElement, "passwordDigest"), false));
        }

        // Data without a salt holds unsalted digests. These are rehashed with one new salt, and
        // the history is rehashed with that same salt so reuse checks compare like with like.
        if (XMLUtil.containsAttribute(passwordElement, "passwordSalt")) {
            this.passwordSalt.setArray(XMLUtil.getByteArray(passwordElement, "passwordSalt"), false);
        } else {
            SaltedPasswordHash newPassword = PasswordHashing.rehashWithNewSalt(passwordDigest.getArray(false));
            passwordSalt.setArray(newPassword.getSalt(), false);
            passwordDigest.setArray(newPassword.getDigest(), false);
            for (PersistentByteArray digest : previousPasswords) {
                digest.setArray(PasswordHashing.rehashWithSalt(digest.getArray(false), newPassword.getSalt()).getDigest(), false);
            }
        }
    }

    private static Date parseExpirationDate(LNElement element) {
        Date today = Date.today();
        Date expirationDate;
        // Tries a legacy expirationDay, then a creationDay, then an encoded expirationDate. A
        // missing or undecodable value becomes NIL, and a NIL date yields today.
        if (XMLUtil.containsAttribute(element, "expirationDay")) {
            expirationDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(element, "expirationDay"));
        } else if (XMLUtil.containsAttribute(element, "creationDay")) {
            expirationDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getInteger(element, "creationDay"));
        } else {
            try {
                expirationDate = (Date) Encodings.tryDecodeFromXML(XMLUtil.getString(element, "expirationDate"), Date.class);
            } catch (DecodingException e) {
                expirationDate = Date.NIL;
            }
        }

        if (expirationDate.isNIL()) {
            return today;
        } else {
            String changeFrequency = XMLUtil.getString(element, "changeFrequency", null);
            // With a change frequency in months, a future expiration goes back that many months to
            // estimate the creation date, for example 3 months before it for "3". An expiration
            // already passed yields Date.FIRST, which makes the password expired.
            if (changeFrequency != null) {
                if (expirationDate.isAfter(today)) {
                    return expirationDate.addMonths(Months.valueOf(-1 * Integer.parseInt(changeFrequency)));
                } else {
                    return Date.FIRST;
                }
            } else {
                // Without a frequency, the creation date is the earlier of today and the
                // expiration date.
                return expirationDate.isAfter(today) ? today : expirationDate;
            }
        }
    }

    private void loadIpWhitelist(LNElement element) {
        List<LNElement> ipElements = element.getChildren("IpWhitelistEntry");
        for (LNElement ipElement : ipElements) {
            ipWhitelist.add(XMLUtil.getString(ipElement, "address"));
        }
    }

    /**
     * Executor handed to setExternalAuthenticationInternally by the first constructor to control
     * when the activation mail is sent.
     */
    private static class PostAccessExecutor implements Executor {
        private final String runnerName;
        private final boolean runAfterAccess;

        private PostAccessExecutor(String runnerName, boolean runAfterAccess) {
            this.runnerName = runnerName;
            this.runAfterAccess = runAfterAccess;
        }

        /**
         * Registers the runnable under runnerName to run after the current database access, and
         * only when runAfterAccess is set; otherwise the call does nothing.
         */
        @Override
        public void execute(@NotNull Runnable runnable) {
            if (this.runAfterAccess) {
                DatabaseAccess.current().addPostDatabaseAccessRunner(this.runnerName, runnable::run);
            }
        }
    }
}
