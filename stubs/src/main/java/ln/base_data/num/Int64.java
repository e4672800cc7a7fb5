// Stand-in for the maker's ln.base_data.num.Int64: a 64-bit whole number value.
package ln.base_data.num;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_encode.DecodingException;

public final class Int64 implements Data {
    public static final Int64 NIL = new Int64(null);

    public static final DataType<Int64> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Int64 value) {
            return Long.toString(value.value);
        }

        @Override
        protected Int64 decodeNotNIL(String encoded) throws DecodingException {
            try {
                return valueOf(Long.parseLong(encoded));
            } catch (NumberFormatException e) {
                throw new DecodingException("No whole number: '" + encoded + "'", e);
            }
        }
    };

    private final Long value;

    private Int64(Long value) {
        this.value = value;
    }

    public static Int64 valueOf(long value) {
        return new Int64(value);
    }

    public long longValue() {
        if (value == null) {
            throw new IllegalStateException("NIL has no value");
        }
        return value;
    }

    /**
     * @return this value encoded by its type, without the type name
     */
    public String encodeObject() {
        return TYPE.encode(this);
    }

    @Override
    public boolean isNIL() {
        return value == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Int64 && Objects.equals(value, ((Int64) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : value.toString();
    }
}
