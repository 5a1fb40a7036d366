// Stand-in for the kd.bos platform: small string helpers.
package kd.bos.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True when the text is null or has no characters. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
