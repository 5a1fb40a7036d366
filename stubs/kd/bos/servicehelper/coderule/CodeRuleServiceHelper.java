// Stand-in for the kd.bos platform: hands out bill numbers from a per-entity counter.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Coding rule service. Each entity has its own counter, and every call returns the next number,
 * e.g. {@code dpm_limit-000001}, then {@code dpm_limit-000002}.
 */
public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * Returns a new number for the entity.
     *
     * @param entity the entity the number is for
     * @param obj the record being numbered (not used by the stand-in)
     * @param orgId the organisation (not used by the stand-in)
     * @return the entity name, a dash and the next counter value
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        long next = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity, next);
    }
}
