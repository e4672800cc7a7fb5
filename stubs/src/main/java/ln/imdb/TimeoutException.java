// Stand-in for the maker's ln.imdb.TimeoutException: a request waited too long for its database.
package ln.imdb;

public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
