// Stand-in for the maker's ln.base_data.time.point.Date: a calendar day. NIL stands for no day (open, never) and
// comes after every day.
package ln.base_data.time.point;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.time.period.Days;
import ln.base_data.time.period.Months;
import ln.base_encode.DecodingException;

public final class Date implements Data, Comparable<Date> {
    public static final Date NIL = new Date(null);
    /**
     * The earliest day.
     */
    public static final Date FIRST = new Date(LocalDate.of(1, 1, 1));

    /**
     * Encodes a day as ISO-8601, like 2024-05-31.
     */
    public static final DataType<Date> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Date value) {
            return value.date.toString();
        }

        @Override
        protected Date decodeNotNIL(String encoded) throws DecodingException {
            try {
                return valueOf(LocalDate.parse(encoded));
            } catch (DateTimeParseException e) {
                throw new DecodingException("No day: '" + encoded + "'", e);
            }
        }
    };

    private final LocalDate date;

    private Date(LocalDate date) {
        this.date = date;
    }

    public static Date valueOf(LocalDate date) {
        return new Date(Objects.requireNonNull(date));
    }

    /**
     * @return the current day in UTC
     */
    public static Date today() {
        return new Date(LocalDate.now(ZoneOffset.UTC));
    }

    public LocalDate toLocalDate() {
        return date;
    }

    public Date add(Days days) {
        return new Date(date.plusDays(days.intValue()));
    }

    public Date addMonths(Months months) {
        return new Date(date.plusMonths(months.intValue()));
    }

    /**
     * @return the day before this one
     */
    public Date previous() {
        return new Date(date.minusDays(1));
    }

    public boolean isAfter(Date other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean isNIL() {
        return date == null;
    }

    @Override
    public int compareTo(Date other) {
        return isNIL() ? (other.isNIL() ? 0 : 1) : other.isNIL() ? -1 : date.compareTo(other.date);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Date && Objects.equals(date, ((Date) other).date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : date.toString();
    }
}
