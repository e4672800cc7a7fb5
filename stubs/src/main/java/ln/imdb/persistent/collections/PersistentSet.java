// Stand-in for the maker's ln.imdb.persistent.collections.PersistentSet: a set stored in an IMDB.
package ln.imdb.persistent.collections;

import java.util.Set;

public interface PersistentSet<E> extends Set<E> {
}
