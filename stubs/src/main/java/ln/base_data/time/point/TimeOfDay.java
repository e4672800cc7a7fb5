// Stand-in for the maker's ln.base_data.time.point.TimeOfDay: a time of day, to the second.
package ln.base_data.time.point;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_encode.DecodingException;

public final class TimeOfDay implements Data {
    public static final TimeOfDay NIL = new TimeOfDay(null);
    /**
     * The first second of a day, 00:00:00.
     */
    public static final TimeOfDay FIRST = new TimeOfDay(LocalTime.MIN);
    /**
     * The last second of a day, 23:59:59.
     */
    public static final TimeOfDay LAST = new TimeOfDay(LocalTime.MAX);

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Encodes a time as HH:mm:ss; converts a UTC moment to its time of day in UTC.
     */
    public static final DataType<TimeOfDay> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        public TimeOfDay convert(Object value) {
            if (value instanceof UTC) {
                UTC utc = (UTC) value;
                return utc.isNIL() ? NIL : new TimeOfDay(LocalTime.ofInstant(utc.toInstant(), ZoneOffset.UTC));
            }
            return super.convert(value);
        }

        @Override
        protected String encodeNotNIL(TimeOfDay value) {
            return value.toString();
        }

        @Override
        protected TimeOfDay decodeNotNIL(String encoded) throws DecodingException {
            try {
                return new TimeOfDay(LocalTime.parse(encoded, FORMAT));
            } catch (DateTimeParseException e) {
                throw new DecodingException("No time of day: '" + encoded + "'", e);
            }
        }
    };

    private final LocalTime time;

    private TimeOfDay(LocalTime time) {
        this.time = time == null ? null : time.truncatedTo(ChronoUnit.SECONDS);
    }

    public LocalTime toLocalTime() {
        return time;
    }

    @Override
    public boolean isNIL() {
        return time == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeOfDay && Objects.equals(time, ((TimeOfDay) other).time);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(time);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : FORMAT.format(time);
    }
}
