// Stand-in for the maker's ln.base_data.time.TimeUtil: conversions of time values.
package ln.base_data.time;

import ln.base_data.time.point.UTC;

public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * @param legacyTime a moment as stored by old versions: milliseconds since 1970-01-01T00:00:00Z, 0 for none
     * @return the moment, NIL for 0
     */
    public static UTC legacyLongToUTC(long legacyTime) {
        return legacyTime == 0 ? UTC.NIL : UTC.valueOf(legacyTime);
    }
}
