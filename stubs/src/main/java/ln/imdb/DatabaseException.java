// Stand-in for the maker's ln.imdb.DatabaseException: the database could not serve a request.
package ln.imdb;

public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }
}
