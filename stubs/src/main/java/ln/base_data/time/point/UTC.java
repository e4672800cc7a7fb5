// Stand-in for the maker's ln.base_data.time.point.UTC: a moment in UTC, to the second. NIL stands for no moment
// (an open end, never) and comes after every moment.
package ln.base_data.time.point;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.time.period.Time;
import ln.base_encode.DecodingException;

public final class UTC implements Data, Comparable<UTC> {
    public static final UTC NIL = new UTC(null);

    /**
     * Encodes a moment as ISO-8601, like 2024-05-31T12:00:00Z.
     */
    public static final DataType<UTC> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(UTC value) {
            return value.instant.toString();
        }

        @Override
        protected UTC decodeNotNIL(String encoded) throws DecodingException {
            try {
                return valueOf(Instant.parse(encoded));
            } catch (DateTimeParseException e) {
                throw new DecodingException("No UTC moment: '" + encoded + "'", e);
            }
        }
    };

    private final Instant instant;

    private UTC(Instant instant) {
        this.instant = instant == null ? null : instant.truncatedTo(ChronoUnit.SECONDS);
    }

    public static UTC valueOf(Instant instant) {
        return new UTC(Objects.requireNonNull(instant));
    }

    /**
     * @param epochMillis milliseconds since 1970-01-01T00:00:00Z
     */
    public static UTC valueOf(long epochMillis) {
        return new UTC(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * @return the moment of the given time on the given day in UTC; NIL if either is NIL
     */
    public static UTC valueOf(Date date, TimeOfDay timeOfDay) {
        if (date.isNIL() || timeOfDay.isNIL()) {
            return NIL;
        }
        return new UTC(date.toLocalDate().atTime(timeOfDay.toLocalTime()).toInstant(ZoneOffset.UTC));
    }

    public static UTC now() {
        return new UTC(Instant.now());
    }

    public Instant toInstant() {
        return instant;
    }

    /**
     * @return this moment moved by the given time; NIL stays NIL
     */
    public UTC add(Time time) {
        return isNIL() ? NIL : new UTC(instant.plus(time.toDuration()));
    }

    public boolean isAfter(UTC other) {
        return compareTo(other) > 0;
    }

    public boolean isBefore(UTC other) {
        return compareTo(other) < 0;
    }

    /**
     * @return the day and time of this moment in UTC; NIL for NIL
     */
    public DateTime toLocalDateTime() {
        return isNIL() ? DateTime.NIL : DateTime.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
    }

    @Override
    public boolean isNIL() {
        return instant == null;
    }

    @Override
    public int compareTo(UTC other) {
        return isNIL() ? (other.isNIL() ? 0 : 1) : other.isNIL() ? -1 : instant.compareTo(other.instant);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UTC && Objects.equals(instant, ((UTC) other).instant);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instant);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : instant.toString();
    }
}
