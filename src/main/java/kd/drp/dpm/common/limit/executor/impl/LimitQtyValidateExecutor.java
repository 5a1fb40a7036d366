package kd.drp.dpm.common.limit.executor.impl;

import java.util.Map;

import kd.drp.dpm.common.limit.LimitContext;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;

/**
 * Checks the limits without taking anything.
 */
public class LimitQtyValidateExecutor extends AbstractLimitQtyExecutor {

	@Override
	protected void onPassed(LimitContext context, Map<Object, LimitResultEntry> entries) {
		// Validation writes nothing.
	}
}
