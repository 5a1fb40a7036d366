// Stand-in for the kd.bos platform: permission checks against grants registered in memory.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Permission service. A host registers grants with {@link #grant}; a check passes only for an
 * exact match of user, organisation, app, entity and permission item.
 */
public final class PermissionServiceHelper {

    private static final Set<List<Object>> GRANTS = ConcurrentHashMap.newKeySet();

    private PermissionServiceHelper() {
    }

    /**
     * Checks a permission.
     *
     * @return 1 when the grant was registered, otherwise 0
     */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return GRANTS.contains(key(userId, orgId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    /** Registers a grant so that the matching check returns 1. */
    public static void grant(long userId, long orgId, String appId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, orgId, appId, entityNum, permItemId));
    }

    /** Removes every registered grant. */
    public static void clearGrants() {
        GRANTS.clear();
    }

    private static List<Object> key(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return Arrays.asList(userId, orgId, appId, entityNum, permItemId);
    }
}
