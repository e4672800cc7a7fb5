// Stand-in for the maker's ln.base_data.collection.ReadableDataSet: an immutable set of values, itself a value.
package ln.base_data.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_encode.DecodingException;
import ln.base_encode.Encodings;
import ln.base_encode.TokenEncodings;

public final class ReadableDataSet<T extends Data> implements RSet<T>, Data {
    private static final ReadableDataSet<Data> EMPTY = new ReadableDataSet<>(ISet.of());

    /**
     * Encodes the elements, each with its own type, as tokens; its NIL value is the empty set.
     */
    public static final DataType<ReadableDataSet<Data>> TYPE = new AbstractDataType<>(0, EMPTY, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(ReadableDataSet<Data> value) {
            List<String> tokens = new ArrayList<>();
            value.forEach(element -> tokens.add(Encodings.encodeToXML(element)));
            return TokenEncodings.encodeTokens(tokens.toArray(new String[0]));
        }

        @Override
        protected ReadableDataSet<Data> decodeNotNIL(String encoded) throws DecodingException {
            List<Data> elements = new ArrayList<>();
            for (String token : TokenEncodings.decodeTokens(encoded)) {
                elements.add(Encodings.tryDecodeFromXML(token, Data.class));
            }
            return new ReadableDataSet<>(ISet.ofAll(elements));
        }
    };

    private final ISet<T> elements;

    private ReadableDataSet(ISet<T> elements) {
        this.elements = elements;
    }

    public static <T extends Data> ReadableDataSet<T> valueOf(ISet<T> elements) {
        return new ReadableDataSet<>(elements);
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReadableDataSet && elements.equals(((ReadableDataSet<?>) other).elements);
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
