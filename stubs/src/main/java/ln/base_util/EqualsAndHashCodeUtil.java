// Stand-in for the maker's ln.base_util.EqualsAndHashCodeUtil: null-safe equality.
package ln.base_util;

import java.util.Objects;

public final class EqualsAndHashCodeUtil {

    private EqualsAndHashCodeUtil() {
    }

    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
