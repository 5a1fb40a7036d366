package kd.drp.dpm.common.limit.executor;

import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.mdr.common.model.dpm.LimitResult;

/**
 * Checks, and may take, the quantities a LimitContext asks of the limit rules.
 */
public interface LimitExecutor {

	LimitResult executeLimit(LimitContext context);
}
