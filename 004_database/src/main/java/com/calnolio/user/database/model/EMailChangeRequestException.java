/*
 * Checked exception whose message is a Data value rather than a plain string. The second
 * constructor also keeps a cause, which may be null.
 */
package com.calnolio.user.database.model;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception thrown when an e-mail change request fails
 */
public class EMailChangeRequestException extends LNCheckedException {
    
    public EMailChangeRequestException(@NotNull Data errorMessage) {
        super(errorMessage);
    }

    public EMailChangeRequestException(@NotNull Data errorMessage, @Nullable Throwable cause) {
        super(errorMessage, cause);
    }
}
