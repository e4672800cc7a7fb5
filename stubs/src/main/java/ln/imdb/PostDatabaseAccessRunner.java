// Stand-in for the maker's ln.imdb.PostDatabaseAccessRunner: work that runs when the outermost access ends.
package ln.imdb;

@FunctionalInterface
public interface PostDatabaseAccessRunner {

    void run();
}
