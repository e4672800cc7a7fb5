// Stand-in for the maker's com.calnolio.base.collection.iterate.ObjectIterable: an Iterable with chaining helpers.
package com.calnolio.base.collection.iterate;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ln.base_util.IteratorUtil;

public interface ObjectIterable<T> extends Iterable<T> {

    @SafeVarargs
    static <T> ObjectIterable<T> of(T... items) {
        List<T> list = List.copyOf(Arrays.asList(items));
        return list::iterator;
    }

    /**
     * @return the elements of this, then those of the given iterable
     */
    default ObjectIterable<T> followedBy(Iterable<? extends T> tail) {
        return () -> new IteratorUtil.MultipleIterator<T>(List.of(iterator(), tail.iterator()));
    }

    /**
     * @return the elements of this, each mapped by the given function
     */
    default <R> ObjectIterable<R> map(Function<? super T, ? extends R> function) {
        return () -> {
            Iterator<T> iterator = iterator();
            return new Iterator<R>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public R next() {
                    return function.apply(iterator.next());
                }
            };
        };
    }
}
