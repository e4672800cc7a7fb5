// Stand-in for the maker's ln.base_data.AbstractDataType: the base of a data type, which handles NIL itself.
package ln.base_data;

import ln.base_data.i18n.UIName;
import ln.base_encode.DecodingException;

public abstract class AbstractDataType<T extends Data> implements DataType<T> {
    private final T nil;

    /**
     * @param id the maker's number of the type (the stand-in names a type by its data class)
     * @param nil the NIL value of the type; its class is the type's data class
     * @param category the group the type is offered in as a parameter (not used by the stand-in)
     */
    protected AbstractDataType(int id, T nil, ParameterCategory category) {
        this.nil = nil;
    }

    @Override
    public Class<?> getDataClass() {
        return nil.getClass();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T convert(Object value) {
        if (value == null) {
            return nil;
        }
        if (!getDataClass().isInstance(value)) {
            throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + getDataClass().getName());
        }
        return (T) value;
    }

    @Override
    public final String encode(T value) {
        return value.isNIL() ? "" : encodeNotNIL(value);
    }

    @Override
    public final T decode(String encoded) throws DecodingException {
        return encoded.isEmpty() ? nil : decodeNotNIL(encoded);
    }

    protected abstract String encodeNotNIL(T value);

    protected abstract T decodeNotNIL(String encoded) throws DecodingException;

    /**
     * @return the name of the type shown to users
     */
    public UIName getUIName() {
        return UIName.GLOBAL(getDataClass().getSimpleName());
    }
}
