// Stand-in for the kd.bos platform: server time.
package kd.bos.servicehelper;

import java.util.Date;

/**
 * Server time service; the stand-in uses the local clock.
 */
public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    /** Returns the current time. */
    public static Date now() {
        return new Date();
    }
}
