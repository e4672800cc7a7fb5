// Stand-in for the maker's ln.imdb.persistent.collections.PersistentList: a list stored in an IMDB.
package ln.imdb.persistent.collections;

import java.util.List;

public interface PersistentList<E> extends List<E> {
}
