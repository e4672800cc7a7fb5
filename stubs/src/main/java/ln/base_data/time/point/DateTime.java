// Stand-in for the maker's ln.base_data.time.point.DateTime: a day and a time of day, read in UTC.
package ln.base_data.time.point;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import ln.base_data.Data;

public final class DateTime implements Data {
    public static final DateTime NIL = new DateTime(null);

    private final LocalDateTime dateTime;

    private DateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    static DateTime valueOf(LocalDateTime dateTime) {
        return new DateTime(dateTime);
    }

    /**
     * @return the given time on the given day; NIL if either is NIL
     */
    public static DateTime valueOf(Date date, TimeOfDay timeOfDay) {
        if (date.isNIL() || timeOfDay.isNIL()) {
            return NIL;
        }
        return new DateTime(date.toLocalDate().atTime(timeOfDay.toLocalTime()));
    }

    public Date getDate() {
        return isNIL() ? Date.NIL : Date.valueOf(dateTime.toLocalDate());
    }

    /**
     * @return this day and time as a moment in UTC
     */
    public UTC toUTC() {
        return isNIL() ? UTC.NIL : UTC.valueOf(dateTime.toInstant(ZoneOffset.UTC));
    }

    @Override
    public boolean isNIL() {
        return dateTime == null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTime && Objects.equals(dateTime, ((DateTime) other).dateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dateTime);
    }

    @Override
    public String toString() {
        return isNIL() ? "" : dateTime.toString();
    }
}
