// Stand-in for the maker's ln.imdb.persistent.collections.PersistentCollectors: stream collectors into persistent
// collections.
package ln.imdb.persistent.collections;

import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class PersistentCollectors {

    private PersistentCollectors() {
    }

    public static <E> Collector<E, ?, PersistentArrayList<E>> toListCollector() {
        return Collectors.toCollection(PersistentArrayList::new);
    }
}
