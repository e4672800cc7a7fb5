// Stand-in for the maker's ln.base_data.time.interval.DateInterval: a span of days from a start day to an end day.
package ln.base_data.time.interval;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;
import ln.base_data.time.point.Date;
import ln.base_encode.DecodingException;

public final class DateInterval implements Data {
    public static final DateInterval NIL = new DateInterval(Date.NIL, Date.NIL);

    /**
     * Encodes an interval as "<start>/<end>", each encoded by Date.TYPE.
     */
    public static final DataType<DateInterval> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(DateInterval value) {
            return Date.TYPE.encode(value.start) + "/" + Date.TYPE.encode(value.end);
        }

        @Override
        protected DateInterval decodeNotNIL(String encoded) throws DecodingException {
            int slash = encoded.indexOf('/');
            if (slash < 0) {
                throw new DecodingException("No date interval: '" + encoded + "'");
            }
            return new DateInterval(Date.TYPE.decode(encoded.substring(0, slash)), Date.TYPE.decode(encoded.substring(slash + 1)));
        }
    };

    private final Date start;
    private final Date end;

    private DateInterval(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public boolean isNIL() {
        return start.isNIL() && end.isNIL();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateInterval && start.equals(((DateInterval) other).start) && end.equals(((DateInterval) other).end);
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
