// Stand-in for the maker's com.calnolio.identifiable.server.modelaccess.IllegalUserActionException: a user's action
// refused, with the message shown to the user.
package com.calnolio.identifiable.server.modelaccess;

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

    public IllegalUserActionException(Exception cause) {
        super(cause.getMessage(), cause);
        this.key = null;
    }

    public String getKey() {
        return key;
    }
}
