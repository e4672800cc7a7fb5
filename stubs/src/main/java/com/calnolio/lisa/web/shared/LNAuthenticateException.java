// Stand-in for the maker's com.calnolio.lisa.web.shared.LNAuthenticateException: a refused login, with the reason.
package com.calnolio.lisa.web.shared;

import java.time.Duration;
import java.time.Instant;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.time.point.UTC_MS;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;

public class LNAuthenticateException extends Exception {
    private final ErrorType errorType;
    private final boolean loginDelay;
    private final UTC_MS loginDelayUntil;
    private Name attemptedUserName = Name.NIL;

    public LNAuthenticateException(@NotNull ErrorType errorType) {
        this(errorType, errorType.name(), false, UTC_MS.NIL, null);
    }

    private LNAuthenticateException(ErrorType errorType, String message, boolean loginDelay, UTC_MS loginDelayUntil,
            Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
        this.loginDelay = loginDelay;
        this.loginDelayUntil = loginDelayUntil;
    }

    /**
     * A login refused until the given moment; with the remaining time, the message says how long that still is.
     */
    public static LNAuthenticateException createLoginDelay(@NotNull ErrorType errorType, @NotNull UTC_MS until,
            boolean withRemainingTime) {
        String message = errorType.name() + ", login delayed until " + until;
        if (withRemainingTime && !until.isNIL()) {
            Duration remaining = Duration.between(Instant.now(), until.toInstant());
            message += " (" + Math.max(0, remaining.toSeconds()) + " s remaining)";
        }
        return new LNAuthenticateException(errorType, message, true, until, null);
    }

    public static LNAuthenticateException createWrongCharacter(@NotNull WrongCharacterException cause) {
        return new LNAuthenticateException(ErrorType.WRONG_CHARACTER, cause.getMessage(), false, UTC_MS.NIL,
                cause);
    }

    /**
     * @param errorType the name of an {@link ErrorType} constant, as the server configuration gives it
     */
    public static LNAuthenticateException createInvalidUserOrPassword(@NotNull String errorType) {
        return new LNAuthenticateException(ErrorType.valueOf(errorType));
    }

    public static LNAuthenticateException createForDatabaseErrorType() {
        return new LNAuthenticateException(ErrorType.INVALID_USER_OR_PASSWORD);
    }

    public static LNAuthenticateException createAccessDenied(@NotNull Data message) {
        String text = DisplayDataFormatContextManager.toDisplayString(message);
        return new LNAuthenticateException(ErrorType.ACCESS_DENIED, text, false, UTC_MS.NIL, null);
    }

    public static LNAuthenticateException createForExpiredPassword(@NotNull Name userName) {
        LNAuthenticateException exception = new LNAuthenticateException(ErrorType.PASSWORD_EXPIRED);
        exception.setAttemptedUserName(userName);
        return exception;
    }

    public static LNAuthenticateException createForExpiredAdminPassword(@NotNull Name userName) {
        LNAuthenticateException exception = new LNAuthenticateException(ErrorType.ADMIN_PASSWORD_EXPIRED);
        exception.setAttemptedUserName(userName);
        return exception;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public UTC_MS getLoginDelayUntil() {
        return loginDelayUntil;
    }

    /**
     * Whether the credentials were checked and found wrong (not refused beforehand, as during a login delay).
     */
    public boolean isFailedLoginAttempt() {
        return errorType.failedLoginAttempt && !loginDelay;
    }

    public void setAttemptedUserName(@NotNull Name attemptedUserName) {
        this.attemptedUserName = attemptedUserName;
    }

    public enum ErrorType {
        INVALID_USER_OR_PASSWORD(true),
        INVALID_PASSWORD(true),
        INVALID_OLD_PASSWORD(false),
        NO_PASSWORD_SET(false),
        PASSWORD_EXPIRED(false),
        ADMIN_PASSWORD_EXPIRED(false),
        WRONG_CHARACTER(false),
        USER_IS_LOCKED(false),
        AUTHENTICATOR_REQUIRED(false),
        AUTHENTICATOR_CODE_WRONG(true),
        INVALID_REMOTE_ADDRESS(false),
        ACCESS_DENIED(false);

        private final boolean failedLoginAttempt;

        ErrorType(boolean failedLoginAttempt) {
            this.failedLoginAttempt = failedLoginAttempt;
        }
    }
}
