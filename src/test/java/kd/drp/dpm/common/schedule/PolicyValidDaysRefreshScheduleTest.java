/*
 * Runs the valid-days schedule over saved dpm_policy records and checks which policies it writes
 * into dpm_policyvaliddays. The policy helper sets each start time as an offset from TestData's
 * NOW. refresh runs the job, reads back every row, asserts that each row is dated today, and
 * returns the set of policy ids it found.
 */
package kd.drp.dpm.common.schedule;

import static kd.drp.dpm.common.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class PolicyValidDaysRefreshScheduleTest {

    /**
     * One day in milliseconds, used for the start-time offsets.
     */
    private static final long DAY = 86_400_000L;

    private int dayOfWeek;
    private int dayOfMonth;

    @BeforeEach
    void seed() {
        reset();
        // The expected weekday and month day are read from the clock once per test, so the week
        // and month schedules are always built around the day the test runs.
        Calendar today = Calendar.getInstance();
        dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
        dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
    }

    private static DynamicObject policy(String status, long startOffset, String type, String values) {
        return save("dpm_policy", "policystatus", status, "starttime", new Date(NOW.getTime() + startOffset),
            "scheduletype", type, "schedulevalues", values);
    }

    private static Set<Object> refresh() {
        new PolicyValidDaysRefreshSchedule().execute(RequestContext.get(), null);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Set<Object> policies = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("dpm_policyvaliddays", "policy,date", null)) {
            assertEquals(today, row.getString("date"));
            policies.add(row.get("policy"));
        }
        return policies;
    }

    @Test
    void executeListsThePoliciesWhoseDayWeekOrMonthScheduleIncludesToday() {
        // A policy with no schedule type, and one typed day with empty values, are both expected
        // in the list. A week schedule with null values is not.
        DynamicObject daily = policy("D", -DAY, null, null);
        DynamicObject byDay = policy("D", -DAY, "day", "");
        // In Calendar's 1..7 numbering, dayOfWeek % 7 + 1 is tomorrow, with Saturday's 7 wrapping
        // to 1. The list "tomorrow,today" therefore matches, while the policy after it, with only
        // tomorrow, does not.
        DynamicObject thisWeekday = policy("D", -DAY, "week", (dayOfWeek % 7 + 1) + "," + dayOfWeek);
        policy("D", -DAY, "week", String.valueOf(dayOfWeek % 7 + 1));
        DynamicObject thisMonthday = policy("D", -DAY, "month", String.valueOf(dayOfMonth));
        // another day of the month, never today's
        policy("D", -DAY, "month", String.valueOf(dayOfMonth % 28 + 1));
        policy("D", -DAY, "week", null);

        assertEquals(Set.of(daily.getPkValue(), byDay.getPkValue(), thisWeekday.getPkValue(),
            thisMonthday.getPkValue()), refresh());
    }

    @Test
    void executeSkipsUnauditedOrNotYetStartedPoliciesAndDropsOldRows() {
        // A start offset of 0 counts as started. The policy with status A, and the one starting
        // two days ahead, are both left out.
        DynamicObject started = policy("D", 0, "day", null);
        policy("A", -DAY, "day", null);
        policy("D", 2 * DAY, "day", null);
        // This row is not dated today, and the expected set leaves out policy 1, so the job must
        // remove it.
        save("dpm_policyvaliddays", "policy", 1L, "date", "2000-01-01");

        assertEquals(Set.of(started.getPkValue()), refresh());
    }
}
