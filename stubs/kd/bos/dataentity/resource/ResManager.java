// Stand-in for the kd.bos platform: resource text lookup that returns the default text.
package kd.bos.dataentity.resource;

/**
 * Multi-language resource lookup. The stand-in has no resource bundles, so the default text is
 * returned as given.
 */
public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns the text for a resource key.
     *
     * @param text the default text
     * @param key the resource key (ignored)
     * @param app the application/resource project (ignored)
     * @param args format arguments (ignored)
     * @return {@code text}
     */
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
