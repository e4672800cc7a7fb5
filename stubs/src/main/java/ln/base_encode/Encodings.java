// Stand-in for the maker's ln.base_encode.Encodings: writes any value as text ("<type>:<value>") and reads it back.
package ln.base_encode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.collection.ReadableDataSet;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int64;
import ln.base_data.permission.Permission;
import ln.base_data.spi.DataTypesProviderService;
import ln.base_data.text.Name;
import ln.base_data.text.Password;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_data.time.point.UTC_MS;

public final class Encodings {

    private Encodings() {
    }

    /**
     * @return the value as "<type name>:<value encoded by its type>"
     */
    public static String encodeToXML(Data value) {
        DataType<Data> type = typeOf(value.getClass());
        return type.getDataClass().getSimpleName() + ":" + type.encode(value);
    }

    /**
     * @return the value written by {@link #encodeToXML}, null for a missing or empty text
     * @throws IllegalArgumentException if the text is no encoded value
     */
    @SuppressWarnings("unchecked")
    public static <T extends Data> T decodeFromXML(String xml) {
        try {
            return (T) decode(xml);
        } catch (DecodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the value written by {@link #encodeToXML}, which must be of the given class; NIL for an empty text
     */
    public static Data tryDecodeFromXML(String xml, Class<?> dataClass) throws DecodingException {
        Data value = decode(xml);
        if (value == null) {
            return typeOf(dataClass).convert(null);
        }
        if (!dataClass.isInstance(value)) {
            throw new DecodingException("'" + xml + "' is no " + dataClass.getSimpleName());
        }
        return value;
    }

    /**
     * @return the value of the given class from its encoding by its type (without the type name)
     */
    public static Data decodeObject(String encoded, Class<?> dataClass) throws DecodingException {
        return typeOf(dataClass).decode(encoded);
    }

    private static Data decode(String xml) throws DecodingException {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        int colon = xml.indexOf(':');
        DataType<?> type = colon < 0 ? null : Registry.TYPES_BY_NAME.get(xml.substring(0, colon));
        if (type == null) {
            throw new DecodingException("No data type for '" + xml + "'");
        }
        return type.decode(xml.substring(colon + 1));
    }

    @SuppressWarnings("unchecked")
    private static DataType<Data> typeOf(Class<?> dataClass) {
        for (Class<?> c = dataClass; c != null; c = c.getSuperclass()) {
            DataType<?> type = Registry.TYPES_BY_NAME.get(c.getSimpleName());
            if (type != null && type.getDataClass() == c) {
                return (DataType<Data>) type;
            }
        }
        throw new IllegalArgumentException("No data type registered for " + dataClass.getName());
    }

    /**
     * The known data types: the stand-ins' own and those of every {@link DataTypesProviderService}.
     */
    private static final class Registry {
        private static final Map<String, DataType<?>> TYPES_BY_NAME = new HashMap<>();

        static {
            for (DataType<?> type : List.of(Permission.TYPE, UTC.TYPE, UTC_MS.TYPE, UTC_Interval.TYPE, Date.TYPE,
                    TimeOfDay.TYPE, DateInterval.TYPE, Name.TYPE, UIName.TYPE, Text.TYPE, Password.TYPE, Int64.TYPE,
                    ReadableDataSet.TYPE)) {
                register(type);
            }
            for (DataTypesProviderService service : ServiceLoader.load(DataTypesProviderService.class)) {
                service.getDataTypesToRegister().forEach(Registry::register);
            }
        }

        private static void register(DataType<?> type) {
            DataType<?> known = TYPES_BY_NAME.putIfAbsent(type.getDataClass().getSimpleName(), type);
            if (known != null && known != type) {
                throw new IllegalStateException("Two data types named " + type.getDataClass().getSimpleName());
            }
        }
    }
}
