// Stand-in for the kd.bos platform: in-memory application cache regions holding JSON text.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Application cache. Each region name has one {@link IAppCache}. Values are kept as JSON text, so
 * a stored Set can be read back as a List and a stored String reads back as the same String.
 */
public final class AppCache {

    private static final Map<String, JsonRegion> REGIONS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    /** Returns the cache for a region, the same instance for the same name. */
    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new JsonRegion());
    }

    /**
     * Empties every region. The region instances stay, so caches already handed out keep
     * working.
     */
    public static void clearAll() {
        for (JsonRegion region : REGIONS.values()) {
            region.values.clear();
        }
    }

    private static final class JsonRegion implements IAppCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            values.put(key, SerializationUtils.toJsonString(value));
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            String json = values.get(key);
            return json == null ? null : SerializationUtils.fromJsonString(json, type);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
