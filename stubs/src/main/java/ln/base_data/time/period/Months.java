// Stand-in for the maker's ln.base_data.time.period.Months: a number of months.
package ln.base_data.time.period;

import ln.base_data.Data;

public final class Months implements Data {
    private final int months;

    private Months(int months) {
        this.months = months;
    }

    public static Months valueOf(int months) {
        return new Months(months);
    }

    public int intValue() {
        return months;
    }
}
