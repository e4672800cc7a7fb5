// Stand-in for the maker's com.calnolio.base.sugar.ShouldNeverHappenException: thrown where the code must never arrive.
package com.calnolio.base.sugar;

public class ShouldNeverHappenException extends RuntimeException {

    public ShouldNeverHappenException(String message) {
        super(message);
    }
}
