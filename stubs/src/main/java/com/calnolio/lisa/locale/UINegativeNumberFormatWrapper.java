// Stand-in for the maker's com.calnolio.lisa.locale.UINegativeNumberFormatWrapper: a chooser's negative-number format.
package com.calnolio.lisa.locale;

import ln.base_locale.UINegativeNumberFormat;

public final class UINegativeNumberFormatWrapper {
    private final UINegativeNumberFormat negativeNumberFormat;

    public UINegativeNumberFormatWrapper(UINegativeNumberFormat negativeNumberFormat) {
        this.negativeNumberFormat = negativeNumberFormat;
    }

    public UINegativeNumberFormat getNegativeNumberFormat() {
        return negativeNumberFormat;
    }
}
