// Stand-in for the maker's ln.imdb.snapshot.api.DefaultObjectGraphMember: marks an object of a snapshot's object graph.
package ln.imdb.snapshot.api;

public interface DefaultObjectGraphMember {
}
