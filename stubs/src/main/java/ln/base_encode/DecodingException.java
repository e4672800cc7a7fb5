// Stand-in for the maker's ln.base_encode.DecodingException: a text could not be decoded into a value.
package ln.base_encode;

public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
