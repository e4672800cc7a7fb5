// Stand-in for the maker's ln.imdb.IMDB: an in-memory database with one root; no files, no threads; a write access
// that ends in an exception is undone (ImdbSnapshot).
package ln.imdb;

public final class IMDB {
    private final Database database;
    private IMDBRoot root;

    IMDB(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public IMDBRoot getRoot() {
        return root;
    }

    void setRoot(IMDBRoot root) {
        this.root = root;
    }
}
