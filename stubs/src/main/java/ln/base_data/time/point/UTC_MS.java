// Stand-in for the maker's ln.base_data.time.point.UTC_MS: a moment in UTC, to the millisecond. NIL stands for no
// moment (an open end, never) and comes after every moment.
package ln.base_data.time.point;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.time.period.TimeMS;
import ln.base_encode.DecodingException;

public final class UTC_MS implements Data, Comparable<UTC_MS> {
    public static final UTC_MS NIL = new UTC_MS(null);

    /**
     * Encodes a moment as ISO-8601, like 2024-05-31T12:00:00.250Z.
     */
    public static final DataType<UTC_MS> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(UTC_MS value) {
            return value.instant.toString();
        }

        @Override
        protected UTC_MS decodeNotNIL(String encoded) throws DecodingException {
            try {
                return valueOf(Instant.parse(encoded));
            } catch (DateTimeParseException e) {
                throw new DecodingException("No UTC moment: '" + encoded + "'", e);
            }
        }
    };

    private final Instant instant;

    private UTC_MS(Instant instant) {
        this.instant = instant == null ? null : instant.truncatedTo(ChronoUnit.MILLIS);
    }

    public static UTC_MS valueOf(Instant instant) {
        return new UTC_MS(Objects.requireNonNull(instant));
    }

    /**
     * @return the moment of the given time on the given day in UTC; NIL if the day is NIL
     */
    public static UTC_MS valueOf(Date date, TimeOfDayMS timeOfDay) {
        if (date.isNIL()) {
            return NIL;
        }
        return new UTC_MS(date.toLocalDate().atTime(timeOfDay.toLocalTime()).toInstant(ZoneOffset.UTC));
    }

    public static UTC_MS now() {
        return new UTC_MS(Instant.now());
    }

    public Instant toInstant() {
        return instant;
    }

    /**
     * @return this moment moved by the given time; NIL stays NIL
     */
    public UTC_MS add(TimeMS time) {
        return isNIL() ? NIL : new UTC_MS(instant.plus(time.toDuration()));
    }

    /**
     * @return the day of this moment in UTC; NIL for NIL
     */
    public Date getDate() {
        return isNIL() ? Date.NIL : Date.valueOf(LocalDate.ofInstant(instant, ZoneOffset.UTC));
    }

    public boolean isAfter(UTC_MS other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean isNIL() {
        return instant == null;
    }

    @Override
    public int compareTo(UTC_MS other) {
        return isNIL() ? (other.isNIL() ? 0 : 1) : other.isNIL() ? -1 : instant.compareTo(other.instant);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UTC_MS && Objects.equals(instant, ((UTC_MS) other).instant);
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
