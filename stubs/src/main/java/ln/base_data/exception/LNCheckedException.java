// Stand-in for the maker's ln.base_data.exception.LNCheckedException: a checked exception whose message is a value.
package ln.base_data.exception;

import ln.base_data.Data;

public class LNCheckedException extends Exception {

    public LNCheckedException(Data errorMessage) {
        super(String.valueOf(errorMessage));
    }

    public LNCheckedException(Data errorMessage, Throwable cause) {
        super(String.valueOf(errorMessage), cause);
    }
}
