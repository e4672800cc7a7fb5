// Stand-in for the maker's ln.base_util.Util: general helpers.
package ln.base_util;

import java.util.Objects;

public final class Util {

    private Util() {
    }

    /**
     * @return true if both are null or equal; arrays are compared by their elements
     */
    public static boolean equals(Object first, Object second) {
        return Objects.deepEquals(first, second);
    }
}
