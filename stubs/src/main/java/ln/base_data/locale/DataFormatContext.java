// Stand-in for the maker's ln.base_data.locale.DataFormatContext: the language and formats values are shown in.
package ln.base_data.locale;

import java.util.Locale;
import java.util.Objects;

import ln.base_locale.UINegativeNumberFormat;
import ln.base_locale.UINumberFormat;

public class DataFormatContext {
    private final Locale locale;
    private final String datePattern;
    private final UINumberFormat numberFormat;
    private final UINegativeNumberFormat negativeNumberFormat;

    /**
     * The server's formats: German, like every text of the stand-ins.
     */
    public DataFormatContext() {
        this(Locale.GERMANY, "dd.MM.yyyy", UINumberFormat.DECIMAL_COMMA, UINegativeNumberFormat.MINUS_SIGN);
    }

    public DataFormatContext(Locale locale, String datePattern, UINumberFormat numberFormat,
            UINegativeNumberFormat negativeNumberFormat) {
        this.locale = locale;
        this.datePattern = datePattern;
        this.numberFormat = numberFormat;
        this.negativeNumberFormat = negativeNumberFormat;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DataFormatContext)) {
            return false;
        }
        DataFormatContext context = (DataFormatContext) other;
        return locale.equals(context.locale) && datePattern.equals(context.datePattern)
                && numberFormat == context.numberFormat && negativeNumberFormat == context.negativeNumberFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(locale, datePattern, numberFormat, negativeNumberFormat);
    }

    @Override
    public String toString() {
        return locale + " " + datePattern + " " + numberFormat + " " + negativeNumberFormat;
    }
}
