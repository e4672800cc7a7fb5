// Stand-in for the maker's ln.base_locale.UINumberFormat: the number formats of the user interface.
package ln.base_locale;

public enum UINumberFormat {
    DECIMAL_COMMA,
    DECIMAL_POINT;

    public String getKey() {
        return name();
    }
}
