// Stand-in for the maker's ln.xml.XMLUtil: reads and writes typed values as attributes of an LNElement.
package ln.xml;

import java.util.Base64;

public final class XMLUtil {

    private XMLUtil() {
    }

    public static boolean containsAttribute(LNElement element, String attributeName) {
        return element.getAttribute(attributeName) != null;
    }

    /**
     * @throws IllegalArgumentException if the element has no such attribute
     */
    public static String getString(LNElement element, String attributeName) {
        String value = element.getAttribute(attributeName);
        if (value == null) {
            throw new IllegalArgumentException("Element " + element.getName() + " has no attribute " + attributeName);
        }
        return value;
    }

    public static String getString(LNElement element, String attributeName, String defaultValue) {
        String value = element.getAttribute(attributeName);
        return value == null ? defaultValue : value;
    }

    public static String getStringOrNull(LNElement element, String attributeName) {
        return element.getAttribute(attributeName);
    }

    public static boolean getBoolean(LNElement element, String attributeName, boolean defaultValue) {
        String value = element.getAttribute(attributeName);
        if (value == null) {
            return defaultValue;
        }
        if (!value.equals("true") && !value.equals("false")) {
            throw new IllegalArgumentException("Attribute " + attributeName + " is no boolean: '" + value + "'");
        }
        return Boolean.parseBoolean(value);
    }

    public static byte getByte(LNElement element, String attributeName) {
        return Byte.parseByte(getString(element, attributeName));
    }

    public static int getInteger(LNElement element, String attributeName) {
        return Integer.parseInt(getString(element, attributeName));
    }

    public static int getInteger(LNElement element, String attributeName, int defaultValue) {
        String value = element.getAttribute(attributeName);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static long getLong(LNElement element, String attributeName) {
        return getLong(getString(element, attributeName));
    }

    public static long getLong(String value) {
        return Long.parseLong(value);
    }

    /**
     * @return the bytes of an attribute written by {@link #toString(byte[])}
     */
    public static byte[] getByteArray(LNElement element, String attributeName) {
        return Base64.getDecoder().decode(getString(element, attributeName));
    }

    public static String toString(String value) {
        return value;
    }

    public static String toString(boolean value) {
        return Boolean.toString(value);
    }

    public static String toString(int value) {
        return Integer.toString(value);
    }

    public static String toString(long value) {
        return Long.toString(value);
    }

    /**
     * @return the bytes in Base64
     */
    public static String toString(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }
}
