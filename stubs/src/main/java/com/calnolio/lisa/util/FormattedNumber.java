// Stand-in for the maker's com.calnolio.lisa.util.FormattedNumber: a number with the way it is shown (fraction digits,
// thousands grouping; German formats, as the texts here).
package com.calnolio.lisa.util;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

import ln.base_data.Data;

public final class FormattedNumber extends Number implements Data {
    private final double value;
    private final int fractionDigits;
    private final boolean grouping;

    public FormattedNumber(double value, int fractionDigits, boolean grouping) {
        this.value = value;
        this.fractionDigits = fractionDigits;
        this.grouping = grouping;
    }

    /**
     * Another value shown the same way.
     */
    public FormattedNumber withValue(double newValue) {
        return new FormattedNumber(newValue, fractionDigits, grouping);
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public float floatValue() {
        return (float) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FormattedNumber)) {
            return false;
        }
        FormattedNumber number = (FormattedNumber) other;
        return Double.compare(value, number.value) == 0 && fractionDigits == number.fractionDigits
                && grouping == number.grouping;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, fractionDigits, grouping);
    }

    @Override
    public String toString() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.GERMANY);
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        format.setGroupingUsed(grouping);
        return format.format(value);
    }
}
