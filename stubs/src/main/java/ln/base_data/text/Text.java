// Stand-in for the maker's ln.base_data.text.Text: a plain text, equal by content.
package ln.base_data.text;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;

public final class Text implements TextData {
    public static final Text NIL = new Text("");

    public static final DataType<Text> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Text value) {
            return value.value;
        }

        @Override
        protected Text decodeNotNIL(String encoded) {
            return valueOf(encoded);
        }
    };

    private final String value;

    private Text(String value) {
        this.value = value;
    }

    public static Text valueOf(String value) {
        return new Text(Objects.requireNonNull(value));
    }

    public static Text safeValueOf(String value) {
        return value == null || value.isEmpty() ? NIL : new Text(value);
    }

    public String stringValue() {
        return value;
    }

    @Override
    public boolean isNIL() {
        return value.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Text && value.equals(((Text) other).value);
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
