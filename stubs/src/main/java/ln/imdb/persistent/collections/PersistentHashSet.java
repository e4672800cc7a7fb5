// Stand-in for the maker's ln.imdb.persistent.collections.PersistentHashSet: a hash set stored in an IMDB.
package ln.imdb.persistent.collections;

import java.util.Collection;
import java.util.HashSet;

public class PersistentHashSet<E> extends HashSet<E> implements PersistentSet<E> {

    public PersistentHashSet() {
    }

    public PersistentHashSet(Collection<? extends E> elements) {
        super(elements);
    }
}
