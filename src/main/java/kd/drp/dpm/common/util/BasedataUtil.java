/*
 * Loads one mdr_customer data object for the given id through
 * BusinessDataServiceHelper.loadSingle.
 */
package kd.drp.dpm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataUtil {

    public static DynamicObject getChannelInfo(Object channelId) {
        return BusinessDataServiceHelper.loadSingle(channelId, "mdr_customer");
    }
}
