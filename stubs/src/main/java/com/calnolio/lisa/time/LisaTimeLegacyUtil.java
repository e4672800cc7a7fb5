// Stand-in for the maker's com.calnolio.lisa.time.LisaTimeLegacyUtil: reads the day numbers of old data files.
package com.calnolio.lisa.time;

import java.time.LocalDate;

import ln.base_data.time.point.Date;

public final class LisaTimeLegacyUtil {

    private LisaTimeLegacyUtil() {
    }

    /**
     * A legacy day number is the number of days since 1970-01-01 (day 0).
     */
    public static Date decodeDayToDate(int day) {
        return Date.valueOf(LocalDate.ofEpochDay(day));
    }
}
