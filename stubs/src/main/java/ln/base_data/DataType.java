// Stand-in for the maker's ln.base_data.DataType: the type of a value, which converts, encodes and decodes it.
package ln.base_data;

import ln.base_encode.DecodingException;

public interface DataType<T extends Data> {

    /**
     * @return the class of the values of this type
     */
    Class<?> getDataClass();

    /**
     * @return the given value as a value of this type: null gives NIL
     */
    T convert(Object value);

    /**
     * @return the value as text, "" for NIL
     */
    String encode(T value);

    /**
     * @return the value the text stands for, NIL for ""
     */
    T decode(String encoded) throws DecodingException;
}
