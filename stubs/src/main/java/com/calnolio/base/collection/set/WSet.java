// Stand-in for the maker's com.calnolio.base.collection.set.WSet: a set that can be written.
package com.calnolio.base.collection.set;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class WSet<T> implements RSet<T> {
    private final Set<T> elements = new LinkedHashSet<>();

    private WSet() {
    }

    public static <T> WSet<T> of() {
        return new WSet<>();
    }

    /**
     * Adds the element unless the set holds it already.
     */
    public WSet<T> inject(T element) {
        elements.add(element);
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
