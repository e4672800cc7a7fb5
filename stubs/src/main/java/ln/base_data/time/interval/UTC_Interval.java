// Stand-in for the maker's ln.base_data.time.interval.UTC_Interval: a span of time between two UTC moments.
package ln.base_data.time.interval;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.time.point.UTC;

public final class UTC_Interval implements Data {
    public static final UTC_Interval NIL = new UTC_Interval(UTC.NIL, UTC.NIL);

    private final UTC start;
    private final UTC end;

    private UTC_Interval(UTC start, UTC end) {
        this.start = start;
        this.end = end;
    }

    public static UTC_Interval valueOf(UTC start, UTC end) {
        return new UTC_Interval(start, end);
    }

    public UTC getStart() {
        return start;
    }

    public UTC getEnd() {
        return end;
    }

    @Override
    public boolean isNIL() {
        return start.isNIL() && end.isNIL();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UTC_Interval && start.equals(((UTC_Interval) other).start) && end.equals(((UTC_Interval) other).end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
