// Stand-in for the maker's ln.base_data.text.Name: a name, such as a user's or a group's, equal by content.
package ln.base_data.text;

import java.util.Objects;

public final class Name implements NameData {
    public static final Name NIL = new Name("");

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
