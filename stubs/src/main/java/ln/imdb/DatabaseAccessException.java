// Stand-in for the maker's ln.imdb.DatabaseAccessException: the work of a database access failed.
package ln.imdb;

public class DatabaseAccessException extends Exception {

    public DatabaseAccessException(Throwable cause) {
        super(cause);
    }
}
