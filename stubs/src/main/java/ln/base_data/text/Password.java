// Stand-in for the maker's ln.base_data.text.Password: a secret text, equal by content; toString hides it.
package ln.base_data.text;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;

public final class Password implements Data {
    public static final Password NIL = new Password("");

    public static final DataType<Password> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Password value) {
            return value.value;
        }

        @Override
        protected Password decodeNotNIL(String encoded) {
            return valueOf(encoded);
        }
    };

    private final String value;

    private Password(String value) {
        this.value = value;
    }

    /**
     * @return the password, NIL for ""
     */
    public static Password valueOf(String value) {
        return Objects.requireNonNull(value).isEmpty() ? NIL : new Password(value);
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
        return other instanceof Password && value.equals(((Password) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return isNIL() ? "" : "*****";
    }
}
