// Stand-in for the maker's ln.base_data.text.Name: a name, such as a user's or a group's, equal by content.
package ln.base_data.text;

import java.util.Objects;

import ln.base_data.AbstractDataType;
import ln.base_data.DataType;
import ln.base_data.ParameterCategory;

public final class Name implements NameData {
    public static final Name NIL = new Name("");

    public static final DataType<Name> TYPE = new AbstractDataType<>(0, NIL, ParameterCategory.NONE) {
        @Override
        protected String encodeNotNIL(Name value) {
            return value.value;
        }

        @Override
        protected Name decodeNotNIL(String encoded) {
            return valueOf(encoded);
        }
    };

    private final String value;

    private Name(String value) {
        this.value = value;
    }

    public static Name valueOf(String value) {
        return new Name(Objects.requireNonNull(value));
    }

    public static Name safeValueOf(String value) {
        return value == null || value.isEmpty() ? NIL : new Name(value);
    }

    public String stringValue() {
        return value;
    }

    @Override
    public Name getGlobalName() {
        return this;
    }

    @Override
    public String encode() {
        return TYPE.encode(this);
    }

    @Override
    public boolean isNIL() {
        return value.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Name && value.equals(((Name) other).value);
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
