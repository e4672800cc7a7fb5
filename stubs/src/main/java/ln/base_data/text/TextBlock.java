// Stand-in for the maker's ln.base_data.text.TextBlock: a plain text of several lines, equal by content.
package ln.base_data.text;

public final class TextBlock implements TextData {
    public static final TextBlock NIL = new TextBlock("");

    private final String value;

    private TextBlock(String value) {
        this.value = value;
    }

    public static TextBlock safeValueOf(String value) {
        return value == null || value.isEmpty() ? NIL : new TextBlock(value);
    }

    @Override
    public boolean isNIL() {
        return value.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextBlock && value.equals(((TextBlock) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
