// Stand-in for the maker's ln.base_data.time.period.Days: a number of days.
package ln.base_data.time.period;

import ln.base_data.Data;

public final class Days implements Data {
    private final int days;

    private Days(int days) {
        this.days = days;
    }

    public static Days valueOf(int days) {
        return new Days(days);
    }

    public int intValue() {
        return days;
    }
}
