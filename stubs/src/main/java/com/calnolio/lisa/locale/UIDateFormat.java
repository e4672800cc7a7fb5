// Stand-in for the maker's com.calnolio.lisa.locale.UIDateFormat: the date formats of the user interface.
package com.calnolio.lisa.locale;

public enum UIDateFormat {
    DAY_MONTH_YEAR("dd.MM.yyyy"),
    YEAR_MONTH_DAY("yyyy-MM-dd");

    private final String pattern;

    UIDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getKey() {
        return name();
    }

    public String getPattern() {
        return pattern;
    }
}
