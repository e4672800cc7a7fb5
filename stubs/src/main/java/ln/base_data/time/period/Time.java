// Stand-in for the maker's ln.base_data.time.period.Time: a length of time, to the second.
package ln.base_data.time.period;

import java.time.Duration;

import ln.base_data.Data;

public final class Time implements Data {
    public static final Time ONE_DAY = new Time(Duration.ofDays(1));

    private final Duration duration;

    private Time(Duration duration) {
        this.duration = duration;
    }

    public static Time valueOf(int hours, int minutes, int seconds) {
        return new Time(Duration.ofHours(hours).plusMinutes(minutes).plusSeconds(seconds));
    }

    public Duration toDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Time && duration.equals(((Time) other).duration);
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
