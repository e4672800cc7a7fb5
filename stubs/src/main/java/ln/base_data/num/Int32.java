// Stand-in for the maker's ln.base_data.num.Int32: a 32-bit whole number value.
package ln.base_data.num;

import ln.base_data.Data;

public final class Int32 implements Data {
    private final int value;

    private Int32(int value) {
        this.value = value;
    }

    public static Int32 valueOf(int value) {
        return new Int32(value);
    }

    public int intValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Int32 && value == ((Int32) other).value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
