// Stand-in for the maker's com.calnolio.base.collection.list.IList: an immutable list, equal by its elements.
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.calnolio.base.collection.iterate.ObjectIterable;

public final class IList<T> implements ObjectIterable<T> {
    private final List<T> elements;

    IList(List<T> elements) {
        this.elements = Collections.unmodifiableList(elements);
    }

    public static <T> IList<T> ofAll(Iterable<? extends T> elements) {
        List<T> list = new ArrayList<>();
        elements.forEach(list::add);
        return new IList<>(list);
    }

    public int size() {
        return elements.size();
    }

    public T get(int index) {
        return elements.get(index);
    }

    public T first() {
        return elements.get(0);
    }

    /**
     * @return the elements from the last to the first
     */
    public ObjectIterable<T> reversed() {
        List<T> reversed = new ArrayList<>(elements);
        Collections.reverse(reversed);
        return reversed::iterator;
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IList && elements.equals(((IList<?>) other).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
