// Stand-in for the maker's com.calnolio.lisa.locale.UILocale: a user interface locale and its default formats.
package com.calnolio.lisa.locale;

import java.util.Locale;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

public enum UILocale {
    DE(Locale.GERMANY, UIDateFormat.DAY_MONTH_YEAR, UINumberFormat.DECIMAL_COMMA),
    EN(Locale.UK, UIDateFormat.YEAR_MONTH_DAY, UINumberFormat.DECIMAL_POINT);

    private final Locale locale;
    private final UIDateFormat dateFormat;
    private final UINumberFormat numberFormat;

    UILocale(Locale locale, UIDateFormat dateFormat, UINumberFormat numberFormat) {
        this.locale = locale;
        this.dateFormat = dateFormat;
        this.numberFormat = numberFormat;
    }

    public String getKey() {
        return name();
    }

    public Locale getLocale() {
        return locale;
    }

    public UILanguageTag getUILanguageTag() {
        return UILanguageTag.valueOf(name());
    }

    public UIDateFormat getUIDateFormat() {
        return dateFormat;
    }

    public UINumberFormat getUINumberFormat() {
        return numberFormat;
    }

    public UINegativeNumberFormat getUINegativeNumberFormat() {
        return UINegativeNumberFormat.MINUS_SIGN;
    }
}
