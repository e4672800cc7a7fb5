// Stand-in for the maker's ln.base_locale.UINegativeNumberFormat: how the user interface shows negative numbers.
package ln.base_locale;

public enum UINegativeNumberFormat {
    MINUS_SIGN,
    PARENTHESES;

    public String getKey() {
        return name();
    }
}
