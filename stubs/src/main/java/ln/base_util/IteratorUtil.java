// Stand-in for the maker's ln.base_util.IteratorUtil: iterator helpers.
package ln.base_util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class IteratorUtil {

    private IteratorUtil() {
    }

    public static <T> Set<T> buildSet(Iterator<? extends T> iterator) {
        Set<T> set = new HashSet<>();
        iterator.forEachRemaining(set::add);
        return set;
    }

    public static <T> Stream<T> buildStream(Iterator<T> iterator) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    /**
     * @return every node of the tree, depth first, each before its children, starting with the root
     */
    public static <T> Iterator<T> getTreeIterator(IteratorTree<T> tree) {
        Deque<Iterator<? extends T>> pending = new ArrayDeque<>();
        pending.push(List.of(tree.getRoot()).iterator());
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                while (!pending.isEmpty() && !pending.peek().hasNext()) {
                    pending.pop();
                }
                return !pending.isEmpty();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T node = pending.peek().next();
                pending.push(tree.getChildren(node));
                return node;
            }
        };
    }

    /**
     * A tree that {@link #getTreeIterator} runs through.
     */
    public interface IteratorTree<T> {

        T getRoot();

        Iterator<? extends T> getChildren(T node);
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

    /**
     * Runs through the elements of the given iterator that {@link #filter} turns into a result other than null.
     */
    public abstract static class TypeFilterIterator<R, S> implements Iterator<R> {
        private final Iterator<? extends S> source;
        private R next;

        protected TypeFilterIterator(Iterator<? extends S> source) {
            this.source = source;
        }

        /**
         * @return the element as a result, or null to skip it
         */
        public abstract R filter(S element);

        @Override
        public boolean hasNext() {
            while (next == null && source.hasNext()) {
                next = filter(source.next());
            }
            return next != null;
        }

        @Override
        public R next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            R result = next;
            next = null;
            return result;
        }
    }
}
