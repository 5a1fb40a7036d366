/*
 * Declares one limit step: the usage it computes, the filter for its rules and its type code.
 */
package kd.drp.dpm.common.limit.handler;

import kd.bos.orm.query.QFilter;
import kd.drp.dpm.common.limit.LimitContext;

public interface LimitHandler {
    LimitContext  handle();

    QFilter getLimitHandlerFilter();

    String getHandlerType();


}
