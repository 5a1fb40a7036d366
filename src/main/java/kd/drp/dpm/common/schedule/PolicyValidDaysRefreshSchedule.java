/*
 * A scheduled task that records which dpm_policy records apply today. It calls
 * DeleteServiceHelper.delete on dpm_policyvaliddays with no filter, both before the query and
 * again before saving. It then queries policies with status D whose start time is no later than
 * the end of today, and builds one dpm_policyvaliddays row per applicable policy. A policy applies
 * every day when its schedule type is blank or "day", on listed weekdays for "week", and on listed
 * days of the month for "month". isInValues checks the comma-separated schedulevalues.
 */
package kd.drp.dpm.common.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PolicyValidDaysRefreshSchedule extends AbstractTask {

    /**
     * This value is fixed when the task object is created, so both the start-time cutoff and the
     * date on every saved row use that day.
     */
    private String datestr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        Integer dayofmonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a week policy with
        // values "1,7" matches weekends. DAY_OF_MONTH runs from 1 up to 31.
        Integer dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        DeleteServiceHelper.delete("dpm_policyvaliddays", null);
        QFilter filter = new QFilter("policystatus", "=", "D");
        filter.and(new QFilter("starttime", "<=", datestr + " 23:59:59"));
        DynamicObjectCollection policycol = QueryServiceHelper.query("dpm_policy", "id,scheduletype,schedulevalues", new QFilter[]{filter});
        ArrayList<DynamicObject> policydayslist = new ArrayList<>();
        for (DynamicObject policy : policycol) {
            String type = policy.getString("scheduletype");
            if (type == null || type.trim().isEmpty() || "day".equals(type)) {
                putIntoList(policydayslist,policy);
                continue;
            }

            String values = policy.getString("schedulevalues");
            // Any other non-blank type adds no row, and neither does a week or month policy whose
            // values miss today.
            if ("week".equals(type) && isInValues(values, dayofweek))
                putIntoList(policydayslist,policy);
            if ("month".equals(type) && isInValues(values, dayofmonth))
                putIntoList(policydayslist,policy);
        }

        DeleteServiceHelper.delete("dpm_policyvaliddays", null);
        DynamicObject[] arr = policydayslist.toArray(new DynamicObject[policydayslist.size()]);
        SaveServiceHelper.save(arr);
    }

    /**
     * Builds a new dpm_policyvaliddays object linked by the policy's id and dated datestr, and
     * appends it to the list. Nothing is saved until execute saves the whole array.
     */
    private void putIntoList(List list,DynamicObject policy){
        DynamicObject policyvalidday = BusinessDataServiceHelper.newDynamicObject("dpm_policyvaliddays");
        policyvalidday.set("policy", policy.get("id"));
        policyvalidday.set("date", datestr);
        list.add(policyvalidday);
    }

    /**
     * values must be integers separated by commas with no spaces. A null or empty string matches
     * no day; a token such as " 3" throws instead of returning false.
     */
    private boolean isInValues(String values , int value){
        if (values == null || values.trim().isEmpty()) {
            return false;
        }
        String[] arr = values.split(",");
        boolean flag=false;
        for (int i = 0; i < arr.length; i++) {
            // For example, values "5,15,25" with day 15 match at the second token, which ends the
            // loop.
            if (value == Integer.parseInt(arr[i])) {
                flag=true;
                break;
            }
        }

        return flag;
    }

}
