// Stand-in for the maker's ln.base_data.time.point.Date: a calendar day.
package ln.base_data.time.point;

import java.time.LocalDate;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.time.period.Days;
import ln.base_data.time.period.Months;

public final class Date implements Data, Comparable<Date> {
    public static final Date NIL = new Date(null);

    private final LocalDate date;

    private Date(LocalDate date) {
        this.date = date;
    }

    public static Date valueOf(LocalDate date) {
        return new Date(Objects.requireNonNull(date));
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

    @Override
    public boolean isNIL() {
        return date == null;
    }

    @Override
    public int compareTo(Date other) {
        return isNIL() ? (other.isNIL() ? 0 : -1) : other.isNIL() ? 1 : date.compareTo(other.date);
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
