// Stand-in for the maker's ln.base_data.time.interval.UTC_Interval: a span of time between two UTC moments, both
// included; a NIL start or end leaves that side open.
package ln.base_data.time.interval;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.time.point.UTC;
import ln.base_encode.DecodingException;

public final class UTC_Interval implements Data {
    public static final UTC_Interval NIL = new UTC_Interval(UTC.NIL, UTC.NIL);

    /**
     * Encodes an interval as "<start>/<end>", each encoded by UTC.TYPE.
     */
    public static final DataType<UTC_Interval> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(UTC_Interval value) {
            return UTC.TYPE.encode(value.start) + "/" + UTC.TYPE.encode(value.end);
        }

        @Override
        protected UTC_Interval decodeNotNIL(String encoded) throws DecodingException {
            int slash = encoded.indexOf('/');
            if (slash < 0) {
                throw new DecodingException("No UTC interval: '" + encoded + "'");
            }
            return valueOf(UTC.TYPE.decode(encoded.substring(0, slash)), UTC.TYPE.decode(encoded.substring(slash + 1)));
        }
    };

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

    /**
     * @return true if the moment lies in this interval, its ends included; false for NIL
     */
    public boolean contains(UTC moment) {
        return !isNIL() && !moment.isNIL() && (start.isNIL() || !moment.isBefore(start)) && !moment.isAfter(end);
    }

    /**
     * @return the span both intervals cover; NIL if they do not overlap
     */
    public UTC_Interval intersect(UTC_Interval other) {
        if (isNIL() || other.isNIL()) {
            return NIL;
        }
        UTC laterStart = start.isNIL() ? other.start : other.start.isNIL() || start.isAfter(other.start) ? start : other.start;
        UTC earlierEnd = end.isBefore(other.end) ? end : other.end;
        if (!laterStart.isNIL() && laterStart.isAfter(earlierEnd)) {
            return NIL;
        }
        return new UTC_Interval(laterStart, earlierEnd);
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
