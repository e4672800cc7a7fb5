// Stand-in for the maker's ln.imdb.IMDBRoot: the root object of an in-memory database.
package ln.imdb;

public interface IMDBRoot {
}
