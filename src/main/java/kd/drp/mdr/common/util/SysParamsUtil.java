package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters of the DRP application.
 */
public class SysParamsUtil {

    /**
     * The promotion switch of the stored parameter record; off when there is no record.
     */
    public static boolean isUsePromotion() {
        DynamicObject param = QueryServiceHelper.queryOne("mdr_sysparam", "usepromotion", new QFilter[0]);
        return param != null && param.getBoolean("usepromotion");
    }
}
