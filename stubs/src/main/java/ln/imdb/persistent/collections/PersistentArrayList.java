// Stand-in for the maker's ln.imdb.persistent.collections.PersistentArrayList: an array list stored in an IMDB.
package ln.imdb.persistent.collections;

import java.util.ArrayList;
import java.util.Collection;

public class PersistentArrayList<E> extends ArrayList<E> implements PersistentList<E> {

    public PersistentArrayList() {
    }

    public PersistentArrayList(Collection<? extends E> elements) {
        super(elements);
    }
}
