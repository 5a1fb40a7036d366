/*
 * Loads and deletes promotion conditions and results together with the item ranges they point to.
 * Condition and result expressions in the EXP_REX form are split with SPLIT_REX into ids. A result
 * id is first looked up in dpm_result_relation, whose resulttype.metadata number names the entity
 * that holds the result, and the result is then loaded from that entity under the same id.
 * Deleting removes a condition's or result's item range before the object itself, and for results
 * also the relation row. deleteUnitContent applies the batch deletes to a unit's two expressions.
 */
package kd.drp.dpm.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <h3> 促销基础对象服务类 </h3>
 */
public class PromotionDataServiceHelper {

    public static DynamicObject[] getConditionObjsFromDB(String conditionexp){
        // The ids stay strings here, e.g. "12AND34" loads ids "12" and "34".
        String[] conditionids = conditionexp.split(PromotionConstants.SPLIT_REX);
        return BusinessDataServiceHelper.load(conditionids, EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_CONDITION));
    }

    public static DynamicObject[] getResultObjsFromDB(String resultexp){
        String[] ids = resultexp.split(PromotionConstants.SPLIT_REX);
        // Ids are parsed as longs, so a part that is not all digits, such as the empty string from
        // splitting "", throws NumberFormatException.
        DynamicObject[] relations = BusinessDataServiceHelper.load(
                                                            Arrays.stream(ids)
                                                            .map(id -> Long.parseLong(id))
                                                            .collect(Collectors.toList()).toArray(),
                                                            EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_RESULT_RELATION));
        // results is parallel to relations: each relation's own id is loaded again from the entity
        // its result type names, one load per result.
        DynamicObject[] results = new DynamicObject[relations.length];
        for(int i=0; i < results.length; i++){
            results[i] = BusinessDataServiceHelper.loadSingle(relations[i].getPkValue(),relations[i].getString("resulttype.metadata.number"));
        }
        return results;
    }

    public static DynamicObject getResultFromDB(Object resultid){
        // Two loads: one for the relation to find the entity number, one for the result itself.
        return BusinessDataServiceHelper.loadSingle(resultid,getResultRelation(resultid));
    }

    public static String getResultRelation(Object resultid){
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(resultid,PromotionConstants.DPM_RESULT_RELATION);
        return relation.getDynamicObject("resulttype.metadata").getString("number");
    }

    public static ILocaleString getResultTypeName(Object resultid){
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(resultid,PromotionConstants.DPM_RESULT_RELATION);
        // Returns the result type's localized name, read through the relation row.
        return relation.getDynamicObject("resulttype").getLocaleString("name");
    }

    public static DynamicObject getConditionFromDB(Object conditionid){
        return BusinessDataServiceHelper.loadSingle(conditionid, PromotionConstants.DPM_CONDITION);
    }

    public static void deleteCondition(Object conditionid){
        DynamicObject condition = BusinessDataServiceHelper.loadSingle(conditionid,PromotionConstants.DPM_CONDITION);
        deleteCondition(condition);
    }

    public static void deleteConditions(Object[] conditionids){
        DynamicObject[] conditions = BusinessDataServiceHelper.load(conditionids,
                EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_CONDITION));
        // Conditions without an item range add no id.
        List rangeids = new LinkedList();
        for(DynamicObject condition : conditions){
            DynamicObject itemrange = condition.getDynamicObject("itemrange");
            if(itemrange != null)
                rangeids.add(itemrange.getPkValue());
        }
        // Item ranges are deleted before the conditions that refer to them.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_ITEMRANGE),rangeids.toArray());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_CONDITION),conditionids);
    }

    public static void deleteResults(Object[] resultids){
        for(Object resultid : resultids){
            // Each id is handled on its own, with its own loads and deletes.
            deleteResult(resultid);
        }
    }

    public static void deleteCondition(DynamicObject condition){
        DynamicObject itemrange = condition.getDynamicObject("itemrange");
        // The item range is deleted first, then the condition.
        if(itemrange != null)
            DeleteServiceHelper.delete(itemrange.getDataEntityType(), new DynamicObject[] {itemrange});
        DeleteServiceHelper.delete(condition.getDataEntityType(), new DynamicObject[]{condition});
    }

    public static void batchDeleteConditions(DynamicObject[] conditions){
        List itemrangelist = new ArrayList();
        for(DynamicObject condition : conditions){
            if(condition.get("itemrange") !=null)
                itemrangelist.add(condition.getDynamicObject("itemrange"));
        }
        DynamicObject[] ranges = new DynamicObject[itemrangelist.size()];
        itemrangelist.toArray(ranges);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_ITEMRANGE),ranges);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_CONDITION),conditions);
    }

    public static void deleteResult(DynamicObject result){
        DynamicObject itemrange = result.getDynamicObject("itemrange");
        if(itemrange != null)
            DeleteServiceHelper.delete(itemrange.getDataEntityType(), new Object[] {itemrange});
        // The relation row shares the result's id, so filtering on the result's primary key
        // removes exactly its relation.
        DeleteServiceHelper.delete(PromotionConstants.DPM_RESULT_RELATION, new QFilter[] {new QFilter("id", "=", result.getPkValue())});
        DeleteServiceHelper.delete(result.getDataEntityType(), new Object[] {result});
    }

    public static void deleteResult(Object resultid){
        DynamicObject relation = BusinessDataServiceHelper.loadSingle(resultid,PromotionConstants.DPM_RESULT_RELATION);
        // An id with no relation row is ignored, and nothing is deleted.
        if(relation == null)
            return;
        DynamicObject result = BusinessDataServiceHelper.loadSingle(resultid,relation.getDynamicObject("resulttype.metadata").getString("number"));
        deleteResult(result);
    }

    public static void batchDeleteResults(DynamicObject[] results){
        // Results are grouped by entity name so each result type is deleted in one call.
        Map<String,List> map = new HashMap<>();
        Set idset = new HashSet(results.length);
        List itemrangelist = new ArrayList();
        for(DynamicObject result : results){
            if(result.get("itemrange") != null)
                itemrangelist.add(result.getDynamicObject("itemrange"));
            idset.add(result.getPkValue());
            String resulttype = result.getDataEntityType().getName();
            if(map.get(resulttype) == null){
                List list = new ArrayList();
                list.add(result);
                map.put(resulttype,list);
            }
            else{
                List list = map.get(resulttype);
                list.add(result);
            }
        }
        DynamicObject[] ranges = new DynamicObject[itemrangelist.size()];
        itemrangelist.toArray(ranges);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_ITEMRANGE),ranges);
        // idset holds the results' own ids, which are also the relation ids.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PromotionConstants.DPM_RESULT_RELATION),idset.toArray());
        for(Map.Entry<String,List> entry : map.entrySet()){
            List resultlist = entry.getValue();
            String resulttype = entry.getKey();
            // One delete per result entity, built from the grouped lists.
            BusinessDataServiceHelper.delete(EntityMetadataCache.getDataEntityType(resulttype),resultlist.toArray());
        }
    }

    public static void deleteUnit(Object unitid){
    }

    public static void deleteUnitContent(String conditionexp, String resultexp){
        // Null or blank expressions are skipped, since splitting an empty string would still yield
        // one empty id.
        if(conditionexp != null && !conditionexp.trim().isEmpty()){
            DynamicObject[] conditions = getConditionObjsFromDB(conditionexp);
            batchDeleteConditions(conditions);
        }
        if(resultexp != null && !resultexp.trim().isEmpty()){
            DynamicObject[] results = getResultObjsFromDB(resultexp);
            batchDeleteResults(results);

        }
    }

    public static String getResultName(Object resultid){
        // Resolves the result's entity through its relation, then reads its name field.
        return getResultFromDB(resultid).getString("name");
    }
}
