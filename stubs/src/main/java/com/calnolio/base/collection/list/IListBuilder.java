// Stand-in for the maker's com.calnolio.base.collection.list.IListBuilder: collects elements for an IList.
package com.calnolio.base.collection.list;

import java.util.ArrayList;
import java.util.List;

public final class IListBuilder<T> {
    private final List<T> elements = new ArrayList<>();

    private IListBuilder() {
    }

    public static <T> IListBuilder<T> of() {
        return new IListBuilder<>();
    }

    public IListBuilder<T> inject(T element) {
        elements.add(element);
        return this;
    }

    public IListBuilder<T> injectAll(IListBuilder<? extends T> other) {
        elements.addAll(other.elements);
        return this;
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public IList<T> build() {
        return new IList<>(new ArrayList<>(elements));
    }
}
