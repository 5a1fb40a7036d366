/*
 * Turns a promotion condition id into a handler object. It looks up the handler class name
 * configured on the condition's type in dpm_condition, then builds that class by reflection and
 * passes the id to its constructor.
 */
package kd.drp.dpm.common.parse;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.model.condition.IPromotionCondition;

public class PromotionConditionParser {

    public static IPromotionCondition parseCondition(Object conditionId) {

        // The id is parsed to a long before the try block, so a non-numeric id fails with an
        // unwrapped NumberFormatException.
        DynamicObject conditionType = QueryServiceHelper.queryOne("dpm_condition", "conditiontype.classname", new QFilter[] { new QFilter("id", "=", Long.parseLong(conditionId.toString())) });
        String classname = conditionType.getString("conditiontype.classname");
        try{
            Class<?> clazz = Class.forName(classname);
            // The handler class must declare a constructor that takes one Object parameter.
            Constructor constructor = clazz.getDeclaredConstructor(Object.class);
            return (IPromotionCondition)constructor.newInstance(conditionId);
        }
        catch (Exception e)
        {
            // Any lookup, access or construction failure is rethrown as a business exception
            // naming the class and the cause's message.
            throw new KDBizException(ResManager.loadKDString("加载条件单元处理类",  "PromotionConditionParser_0", "drp-dpm-common", new Object[0]) + classname + ResManager.loadKDString("出现异常：", "PromotionConditionParser_1", "drp-dpm-common", new Object[0])  + e.getMessage());
        }
    }
}
