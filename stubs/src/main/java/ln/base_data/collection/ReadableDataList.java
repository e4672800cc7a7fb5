// Stand-in for the maker's ln.base_data.collection.ReadableDataList: an immutable list of values, itself a value.
package ln.base_data.collection;

import java.util.Iterator;
import java.util.List;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;

import ln.base_data.Data;

public final class ReadableDataList<T extends Data> implements ObjectIterable<T>, Data {
    private static final ReadableDataList<Data> NIL = new ReadableDataList<>(IList.ofAll(List.of()));

    private final IList<T> elements;

    private ReadableDataList(IList<T> elements) {
        this.elements = elements;
    }

    /**
     * @return the empty list, the NIL value of every element type
     */
    @SuppressWarnings("unchecked")
    public static <T extends Data> ReadableDataList<T> GENERIC_NIL() {
        return (ReadableDataList<T>) NIL;
    }

    public static <T extends Data> ReadableDataList<T> valueOf(IList<T> elements) {
        return new ReadableDataList<>(elements);
    }

    public int size() {
        return elements.size();
    }

    public T get(int index) {
        return elements.get(index);
    }

    public T first() {
        return elements.first();
    }

    public ObjectIterable<T> reversed() {
        return elements.reversed();
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean isNIL() {
        return elements.size() == 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReadableDataList && elements.equals(((ReadableDataList<?>) other).elements);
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
