// Stand-in for the maker's com.calnolio.identifiable.server.modelaccess.IllegalUserActionException: a user's action
// refused, with the message shown to the user.
package com.calnolio.identifiable.server.modelaccess;

import java.util.function.Supplier;

import ln.base_data.Data;

public class IllegalUserActionException extends RuntimeException {
    private final String key;

    public IllegalUserActionException(Data message) {
        this(message, null);
    }

    public IllegalUserActionException(Data message, String key) {
        super(String.valueOf(message));
        this.key = key;
    }

    /**
     * The refusal with the message the supplier gives (e.g. one of the project's error messages).
     */
    public IllegalUserActionException(Supplier<? extends Data> message) {
        this(message.get());
    }

    public IllegalUserActionException(Exception cause) {
        super(cause.getMessage(), cause);
        this.key = null;
    }

    public String getKey() {
        return key;
    }
}
