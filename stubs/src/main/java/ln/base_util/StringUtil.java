// Stand-in for the maker's ln.base_util.StringUtil: string helpers.
package ln.base_util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
