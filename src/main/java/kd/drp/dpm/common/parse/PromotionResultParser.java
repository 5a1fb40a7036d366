/*
 * Turns a promotion result relation id into a handler object. It reads the class name and metadata
 * number of the relation's result type from dpm_result_relation, then builds that class by
 * reflection.
 */
package kd.drp.dpm.common.parse;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.model.result.IPromotionResult;

public class PromotionResultParser {

    public static IPromotionResult parseResult(Object resultId) {
        // Unlike the condition lookup, the id goes into the filter as given and is not parsed to a
        // long.
        DynamicObject resultRelation = QueryServiceHelper.queryOne("dpm_result_relation", "id,resulttype.metadata.number,resulttype.classname", new QFilter[] { new QFilter("id", "=", resultId) });
        String classname = resultRelation.getString("resulttype.classname");
        String resultEntity = resultRelation.getString("resulttype.metadata.number");
        try{
            Class clazz = Class.forName(classname);
            // The handler class must declare an (Object, String) constructor, which receives the
            // id and the result type's metadata number.
            Constructor constructor = clazz.getDeclaredConstructor(Object.class, String.class);
            return (IPromotionResult)constructor.newInstance(resultId,resultEntity);
        }
        catch (Exception e)
        {
            // Reflection failures are wrapped the same way as for conditions, with the class name
            // and the cause's message.
            throw new KDBizException(ResManager.loadKDString("加载结果单元处理类", "PromotionResultParser_0", "drp-dpm-common", new Object[0]) + classname + ResManager.loadKDString("出现异常：", "PromotionResultParser_1", "drp-dpm-common", new Object[0])  + e.getMessage());
        }
    }
}
