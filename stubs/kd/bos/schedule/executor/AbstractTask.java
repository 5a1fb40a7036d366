// Stand-in for the kd.bos platform: base class for scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A task run by the scheduler.
 */
public abstract class AbstractTask {

    /**
     * Runs the task.
     *
     * @param requestContext the context the task runs in
     * @param params the task parameters
     */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
