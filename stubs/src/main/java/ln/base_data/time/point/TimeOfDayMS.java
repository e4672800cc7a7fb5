// Stand-in for the maker's ln.base_data.time.point.TimeOfDayMS: a time of day, to the millisecond.
package ln.base_data.time.point;

import java.time.LocalTime;

import ln.base_data.Data;

public final class TimeOfDayMS implements Data {
    /**
     * Midnight, 00:00:00.000.
     */
    public static final TimeOfDayMS ZERO = new TimeOfDayMS(LocalTime.MIDNIGHT);

    private final LocalTime time;

    private TimeOfDayMS(LocalTime time) {
        this.time = time;
    }

    public LocalTime toLocalTime() {
        return time;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeOfDayMS && time.equals(((TimeOfDayMS) other).time);
    }

    @Override
    public int hashCode() {
        return time.hashCode();
    }

    @Override
    public String toString() {
        return time.toString();
    }
}
