/*
 * Keeps promotion-engine state in the shared "dpm" application cache, keyed by a caller-supplied
 * cache key. A context is stored as two entries: the list of matching promotion ids under the
 * policy prefix, and a JSON list of flattened execution records under the execution prefix.
 * getContextFromCache rebuilds a context from these two entries, and removeContextFromPolicy
 * prunes both of them. Usable-promotion results are kept separately under a third prefix and are
 * deep-copied when read back. The put, get and remove calls reach the same entries only when they
 * use the same key.
 */
package kd.drp.dpm.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.ExecutionInCache;
import kd.drp.dpm.common.model.execution.PromotionExecutionFactory;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.DetailItemInfo;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 活动引擎使用过程中的临时缓存
 */
@SdkDeprecated
public class DPMAppCache {

    /**
     * One cache region shared by every caller and every thread through this static field.
     */
    private static IAppCache proCache = AppCache.get("dpm");

    /**
     * Prepended directly to the cache key with no separator, as is the execution prefix below. The
     * promotion prefix is joined with "_" instead.
     */
    private static final String POLICY4CONTEXT = "policy4context";

    private static final String EXECUTION4CONTEXT = "execution4context";

    private static final String PROMOTION4CONTEXT = "promotion4context";

    /**
     * Generic access: the key is used exactly as given, with no prefix added.
     */
    public static void putIntoCache(String key, Object obj) {
        proCache.put(key, obj);
    }

    public static <T> T getFromCache(String key, Class<T> c) {
        return proCache.get(key, c);
    }

    public static void removeFromCache(String key) {
        proCache.remove(key);
    }

    /**
     * 将执行上下文存入缓存
     * 
     * @param context
     */
    public static void putContextIntoCache(PromotionExecuteContext context) {
        // 存储缓存的key，POLICY4CONTEXT+cachekey存储满足条件的活动的id，EXECUTION4CONTEXT+cachekey存储满足条件的活动中，包含的促销政策执行单位及其中的具体执行
        Set<Promotion> promotions = context.getPromotions();
        // Empty promotions remove both entries, so a later read returns an empty context instead
        // of stale data.
        String cacheKey = context.getCachekey();
        // 将promotions参数的id存入缓存
        if (promotions.isEmpty()) {
            proCache.remove(POLICY4CONTEXT + cacheKey);
            proCache.remove(EXECUTION4CONTEXT + cacheKey);
        } else {
            List<Object> policyids = new ArrayList(promotions.size());
            for (Promotion promotion : promotions) {
                policyids.add(promotion.getId());
            }
            // The execution records are then rebuilt in full, so the id list and the execution
            // list are always written together.
            proCache.put(POLICY4CONTEXT + cacheKey, policyids);

            // 将具体的执行策略数据生成对象集合存入缓存
            Collection<ReplaceablePromotionExecution> rpes = context.getExecutions();
            // With promotions but no executions, only the id list remains, and a reload maps each
            // promotion to a null execution.
            if (rpes.isEmpty()) {
                proCache.remove(EXECUTION4CONTEXT + cacheKey);
            } else {
                List<ExecutionInCache> cacheobjlist = new ArrayList<ExecutionInCache>(16);
                // Writes one record per execution for each unit of each non-null entry. For
                // example, one entry whose units hold 3 and 1 executions yields 4 records, each
                // carrying its unit's id, group number and used flag and its policy id.
                for (ReplaceablePromotionExecution rpe : rpes) {
                    if (rpe == null) {
                        continue;
                    }
                    Map<Character, PromotionExecutionUnit> unitmap = rpe.getUnitmap();
                    for (Map.Entry<Character, PromotionExecutionUnit> entry : unitmap.entrySet()) {
                        PromotionExecutionUnit unit = entry.getValue();
                        for (AbstractExecution execution : unit.getExecutionlist()) {
                            ExecutionInCache cacheobj = new ExecutionInCache();
                            cacheobj.setId(unit.getId());
                            cacheobj.setPolicyid(rpe.getPromotionid());
                            cacheobj.setIsused(unit.isUsed());
                            cacheobj.setGroupnumber(unit.getGroupnumber());
                            execution.handleCache(cacheobj);
                            cacheobjlist.add(cacheobj);
                        }
                    }
                }
                // 序列化为JSON字符串后存入缓存
                proCache.put(EXECUTION4CONTEXT + cacheKey, SerializationUtils.toJsonString(cacheobjlist));
            }
        }

    }

    /**
     * Always returns a context with the key set; it has no promotions when the id list is absent.
     */
    public static PromotionExecuteContext getContextFromCache(String cacheKey) {
        PromotionExecuteContext context = new PromotionExecuteContext();
        context.setCachekey(cacheKey);
        List<Object> policyidlist = (List<Object>)proCache.get(POLICY4CONTEXT + cacheKey, List.class);
        if (policyidlist == null) {
            return context;
        }

        String jsonarraystr = proCache.get(EXECUTION4CONTEXT + cacheKey, String.class);
        List<ExecutionInCache> list = new ArrayList();
        if (jsonarraystr != null) {
            // 真正使用的过程中，提取具体原始数据
            list =
                SerializationUtils.fromJsonStringToList(jsonarraystr, ExecutionInCache.class);

        }
        // Each promotion id collects the cached records with the same policy id and groups them
        // into units by group number. The unit's id and used flag come from the first record seen
        // for that group, and a promotion with no records is stored with a null execution.
        for (Object id : policyidlist) {
            // 在context中放[<policy, rpe>]的实体类
            Promotion promotion = Promotion.getPromotion(id);
            ReplaceablePromotionExecution rpe = null;
            for (ExecutionInCache executionunit : list) {
                if (!id.equals(executionunit.getPolicyid())) {
                    continue;
                }

                AbstractExecution execution = PromotionExecutionFactory.loadPromotionExecutionFromCache(executionunit);

                Character groupnumber = executionunit.getGroupnumber();

                if (rpe == null) {
                    rpe = new ReplaceablePromotionExecution(id);
                }
                // 逐个处理相应scheme的执行内容
                PromotionExecutionUnit unit = rpe.get(groupnumber);
                if (unit == null) {
                    unit = new PromotionExecutionUnit();
                    unit.setId(executionunit.getId());
                    unit.setGroupnumber(groupnumber);
                    unit.setIsused(executionunit.isIsused());
                }
                unit.add(execution);
                // add is called for every record, including when the unit already came from
                // rpe.get.
                rpe.add(unit);

            }
            context.put(promotion, rpe);

        }

        return context;
    }

    /**
     * Returns null, not an empty list, when nothing is cached under the key.
     */
    public static List<ExecutionInCache> getExecutionsFromCache(String cacheKey) {

        String jsonarraystr = proCache.get(EXECUTION4CONTEXT + cacheKey, String.class);
        if (jsonarraystr == null) {
            return null;
        }
        return SerializationUtils.fromJsonStringToList(jsonarraystr, ExecutionInCache.class);

    }

    /**
     * The id matched is the unit id stored on each record, so several records can share it and the
     * first in list order is returned. executionid must not be null.
     */
    public static ExecutionInCache getExecutionFromCache(String cacheKey, Object executionid) {
        List<ExecutionInCache> list = getExecutionsFromCache(cacheKey);
        if (list != null && !list.isEmpty()) {
            for (ExecutionInCache execution : list) {
                if (executionid.equals(execution.getId())) {
                    return execution;
                }
            }
            return null;
        }
        return null;
    }

    public static void removeContextFromCache(String cacheKey) {

        proCache.remove(EXECUTION4CONTEXT + cacheKey);
        proCache.remove(POLICY4CONTEXT + cacheKey);
    }

    public static void removeContextFromPolicy(String cacheKey, Set<Object> policyids) {
        // 当 policyids 为空时，相当于不删除commcache里面的缓存数据
        if (cacheKey.isEmpty() || policyids == null || policyids.isEmpty()) {
            return;
        }

        String key = String.format("%s%s", POLICY4CONTEXT, cacheKey);
        List<Object> policyidlist = (List<Object>)proCache.get(key, List.class);

        if (policyidlist == null) {
            // When no id list is cached, the execution entry is left untouched as well.
            return;
        }
        // 先清除目标policyids在缓存的id列表
        policyidlist.removeAll(policyids);
        // 删除缓存再重新存
        proCache.remove(key);
        if (policyidlist.size() > 0) {
            proCache.put(key, policyidlist);
        }
        // 清理不需要的执行策略
        key = String.format("%s%s", EXECUTION4CONTEXT, cacheKey);

        String jsonarraystr = proCache.get(key, String.class);
        List<ExecutionInCache> list = new ArrayList();
        if (jsonarraystr != null) {
            // 真正使用的过程中，提取具体原始数据
            list =
                SerializationUtils.fromJsonStringToList(jsonarraystr, ExecutionInCache.class);

        }
        List<ExecutionInCache> deleList = new ArrayList<ExecutionInCache>();
        // Collects every record whose policy id is in the removed set; the remaining records are
        // written back only if any are left.
        for (Object id : policyids) {
            for (ExecutionInCache executionunit : list) {
                if (id.equals(executionunit.getPolicyid())) {
                    deleList.add(executionunit);
                }
            }
        }
        if (deleList.size() > 0) {
            list.removeAll(deleList);
        }
        proCache.remove(key);
        if (list.size() > 0) {
            proCache.put(key, SerializationUtils.toJsonString(list));
        }
    }

    /**
     * 将可用活动结果存入缓存
     *
     * @param cachekey
     */
    public static void putPromotionContextIntoCache(String cachekey, Set<UsablePromotionResult> results) {
        // results must not be null. An empty set removes the cached entry instead of storing an
        // empty list.
        if (StringUtils.isEmpty(cachekey))
            return;
        String key = String.format("%s_%s", PROMOTION4CONTEXT, cachekey);
        if (results.isEmpty()) {
            proCache.remove(key);
        } else
            proCache.put(key, SerializationUtils.toJsonString(results));

    }

    /**
     * Never returns null; an empty key or a missing entry yields an empty set.
     */
    public static Set<UsablePromotionResult> getPromotionContextIntoCache(String cachekey) {
        Set<UsablePromotionResult> results = new HashSet<>();
        if (StringUtils.isEmpty(cachekey)) {
            return results;
        }
        String key = String.format("%s_%s", PROMOTION4CONTEXT, cachekey);
        String jsonarraystr = proCache.get(key, String.class);
        if (jsonarraystr != null) {
            // 真正使用的过程中，提取具体原始数据
            List<?> cachedResults =
                SerializationUtils.fromJsonStringToList(jsonarraystr, UsablePromotionResult.class);

            UsablePromotionResult usablePromotionResult = null;
            UsablePromotionResult usablePromotion = null;
            Set<DetailItemInfo> detailItemInfos = null;
            // Each cached result is copied into a fresh object, and its item ranges are rebuilt as
            // new DetailItemInfo objects. Every range must carry an attrid, because the attrid is
            // converted to a Long through its string form.
            for (Object object : cachedResults) {
                usablePromotionResult = new UsablePromotionResult();
                usablePromotion = (UsablePromotionResult)object;
                detailItemInfos = new HashSet<>();
                usablePromotionResult.setId(usablePromotion.getId());
                usablePromotionResult.setNumber(usablePromotion.getNumber());
                usablePromotionResult.setName(usablePromotion.getName());
                usablePromotionResult.setPriority(usablePromotion.getPriority());
                usablePromotionResult.setStarttime(usablePromotion.getstarttime());
                usablePromotionResult.setEndtime(usablePromotion.getendtime());
                usablePromotionResult.setLeftLimitqty(usablePromotion.getLeftLimitqty());
                if (usablePromotion.getItemRanges() != null) {
                    for (DetailItemInfo detailItemInfo : usablePromotion.getItemRanges()) {
                        detailItemInfos.add(
                            new DetailItemInfo(detailItemInfo.getItemid(), detailItemInfo.getUnitid(),
                                Long.valueOf(String.valueOf(detailItemInfo.getAttrid()))));
                    }
                }
                usablePromotionResult.setItemRanges(detailItemInfos);
                results.add(usablePromotionResult);
            }
        }
        return results;
    }

    /**
     * An empty key is ignored; otherwise only the usable-promotion entry is removed, not the
     * context entries.
     */
    public static void removePromotionContextFromCache(String cacheKey) {
        if (StringUtils.isEmpty(cacheKey)) {
            return;
        }
        proCache.remove(String.format("%s_%s", PROMOTION4CONTEXT, cacheKey));
    }

}
