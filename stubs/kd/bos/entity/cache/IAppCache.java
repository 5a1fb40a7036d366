// Stand-in for the kd.bos platform: a named application cache region.
package kd.bos.entity.cache;

/**
 * A cache region. Values are stored as JSON text, so a value read back is a copy of the one
 * put, converted to the requested type.
 */
public interface IAppCache {

    /** Stores a value under a key, replacing any earlier value. */
    void put(String key, Object value);

    /** Reads a value as the given type; null when the key is absent. */
    <T> T get(String key, Class<T> type);

    /** Removes a key; absent keys are ignored. */
    void remove(String key);
}
