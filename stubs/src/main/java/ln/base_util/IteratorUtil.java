// Stand-in for the maker's ln.base_util.IteratorUtil: iterator helpers.
package ln.base_util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class IteratorUtil {

    private IteratorUtil() {
    }

    public static <T> Set<T> buildSet(Iterator<? extends T> iterator) {
        Set<T> set = new HashSet<>();
        iterator.forEachRemaining(set::add);
        return set;
    }

    /**
     * Runs through the given iterators one after the other.
     */
    public static class MultipleIterator<T> implements Iterator<T> {
        private final Iterator<? extends Iterator<? extends T>> iterators;
        private Iterator<? extends T> current;

        public MultipleIterator(List<? extends Iterator<? extends T>> iterators) {
            this.iterators = iterators.iterator();
        }

        @Override
        public boolean hasNext() {
            while ((current == null || !current.hasNext()) && iterators.hasNext()) {
                current = iterators.next();
            }
            return current != null && current.hasNext();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return current.next();
        }
    }
}
