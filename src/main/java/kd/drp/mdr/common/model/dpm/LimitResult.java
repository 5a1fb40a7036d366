package kd.drp.mdr.common.model.dpm;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of running or validating quantity limits: the overall result and one entry per limit
 * entry id.
 */
public class LimitResult {

    private boolean limitResult;
    private Map<Object, LimitResultEntry> limitResultEntries = new HashMap<>();

    public LimitResult(boolean result) {
        this.limitResult = result;
    }

    public boolean isLimitResult() {
        return limitResult;
    }

    /**
     * The same overall result as isLimitResult.
     */
    public boolean isSuccessExecuteLimit() {
        return limitResult;
    }

    /**
     * Limit entry id to its result.
     */
    public Map<Object, LimitResultEntry> getLimitResultEntries() {
        return limitResultEntries;
    }

    public void setLimitResultEntries(Map<Object, LimitResultEntry> limitResultEntries) {
        this.limitResultEntries = limitResultEntries;
    }
}
