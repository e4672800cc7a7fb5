// Stand-in for the maker's com.calnolio.base.collection.set.ISet: an immutable set, equal by its elements.
package com.calnolio.base.collection.set;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ISet<T> implements RSet<T> {
    private final Set<T> elements;

    private ISet(Set<T> elements) {
        this.elements = Collections.unmodifiableSet(elements);
    }

    @SafeVarargs
    public static <T> ISet<T> of(T... elements) {
        return new ISet<>(new LinkedHashSet<>(Arrays.asList(elements)));
    }

    public static <T> ISet<T> ofAll(Iterable<? extends T> elements) {
        Set<T> set = new LinkedHashSet<>();
        elements.forEach(set::add);
        return new ISet<>(set);
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ISet && elements.equals(((ISet<?>) other).elements);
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
