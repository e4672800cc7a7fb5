// Stand-in for the maker's ln.base_data.time.period.TimeMS: a length of time, to the millisecond.
package ln.base_data.time.period;

import java.time.Duration;

import ln.base_data.Data;

public final class TimeMS implements Data {
    private final Duration duration;

    private TimeMS(Duration duration) {
        this.duration = duration;
    }

    public static TimeMS valueOf(long milliseconds) {
        return new TimeMS(Duration.ofMillis(milliseconds));
    }

    public static TimeMS valueOf(int hours, int minutes, int seconds, int milliseconds) {
        return new TimeMS(Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(seconds).plusMillis(milliseconds));
    }

    public Duration toDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeMS && duration.equals(((TimeMS) other).duration);
    }

    @Override
    public int hashCode() {
        return duration.hashCode();
    }

    @Override
    public String toString() {
        return duration.toString();
    }
}
