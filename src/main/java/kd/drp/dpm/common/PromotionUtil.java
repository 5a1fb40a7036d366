/*
 * Runs promotion matching and execution for an order and moves the resulting context between the
 * application cache and the database. Matching entry points build a context, hand it to
 * PromotionExecutor and put the outcome into DPMAppCache under a cache key. Later calls look that
 * key up again to change gift tiers, switch execution groups or save. savePromotionContext deletes
 * an order's stored relation and execution rows before it writes them from the cached context, and
 * loadPromotionContextFromDB rebuilds a context from those rows. CreateLimitBill builds
 * quantity-limit bills from policies that have limit content, writes their ids back by SQL, then
 * runs save, submit and audit in turn.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.chain.PromotionOpEnum;
import kd.drp.dpm.common.chain.processor.MatchUsablePromotionProcessor;
import kd.drp.dpm.common.execute.PromotionAvailableContext;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.execute.PromotionExecutor;
import kd.drp.dpm.common.execute.PromotionUsableContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.dpm.common.model.execution.ExecutionInCache;
import kd.drp.dpm.common.model.execution.PromotionExecutionFactory;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.handler.UnitBatchHandler;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.UsablePromotionResult;
import kd.drp.mdr.common.util.UserUtil;

public class PromotionUtil {

  /**
   * Shared logger; CreateLimitBill logs write-back failures through it.
   */
  protected static Log log = LogFactory.getLog(PromotionUtil.class);
  /**
   * 匹配且执行促销政策
   * 
   * @param cachekey cachekey为空时重新生成
   * @param order
   * @return
   */
  public static PromotionExecuteContext matchAndExecute(String cachekey, PromotionOrder order) {
    // A null key gets a fresh 32-character key, so callers can start a new session or reuse an
    // existing one; the key in use is stored on the context and returned with it.
    String key = cachekey == null ? generateCacheKey() : cachekey;
    PromotionExecuteContext context = new PromotionExecuteContext();
    context.setOp(PromotionOpEnum.MATCH_AND_EXECUTE);
    context.setOrder(order);
    context.setCachekey(key);
    new PromotionExecutor().execute(context);
    // The whole context is cached after execution, so later calls such as execute,
    // switchExecutions or savePromotionContext can find it by the same key.
    DPMAppCache.putContextIntoCache(context);
    return context;
  }

  /**
   * 反选促销政策
   * 
   * @param cachekey cachekey为空时重新生成
   * @param order
   * @return
   */
  public static PromotionExecuteContext match(String cachekey, PromotionOrder order) {
    // Same flow as matchAndExecute, but with the MATCH operation, so the executor only matches;
    // the context is still cached under the key.
    String key = cachekey == null ? generateCacheKey() : cachekey;
    PromotionExecuteContext context = new PromotionExecuteContext();
    context.setOp(PromotionOpEnum.MATCH);
    context.setOrder(order);
    context.setCachekey(key);
    new PromotionExecutor().execute(context);
    DPMAppCache.putContextIntoCache(context);
    return context;
  }

  /**
   * 反选适用的促销政策，直接返回满足条件的政策信息
   * @return
   */
  public static PromotionUsableContext matchPolicys(PromotionOrder order) {
    // Matches usable promotions through MatchUsablePromotionProcessor alone; unlike the other
    // entry points, it neither runs PromotionExecutor nor touches the cache.
    PromotionUsableContext context = new PromotionUsableContext();
    context.setOrder(order);
    new MatchUsablePromotionProcessor().usablePromotionProcessor(context);
    return context;
  }

  /**
   * 正选适用的促销政策并执行，返回可享受的政策信息，结果放入缓存
   */
  public static Set<UsablePromotionResult> matchAndExecutePromotion(String cachekey, Object ownerid, Object customerid,
      boolean islimit, String... sourceformkey) {
    // Matching here is driven by owner and customer rather than by an order, and the results are
    // cached under the caller's key, which is never generated here.
    PromotionAvailableContext context = new PromotionAvailableContext();
    context.setOwnerid(ownerid);
    context.setCustomerid(customerid);
    context.setOp(PromotionOpEnum.MATCH_AND_EXECUTE);
    context.setIslimit(islimit);
    // Only the first extra argument is used as the source form key; with none given, an empty
    // string is set.
    if (sourceformkey.length == 0) {
      context.setSourceFromKey("");
    } else {
      context.setSourceFromKey(sourceformkey[0]);
    }
    new PromotionExecutor().execute(context);
    Set<UsablePromotionResult> results = getPromotionAvailableResult(context);
    DPMAppCache.putPromotionContextIntoCache(cachekey, results);
    return results;
  }

  /**
   * 正选适用的促销政策，并不需要执行促销政策
   * 返回可使用的政策信息，结果放入缓存
   * 
   * @param cachekey
   * @param customerid 客户
   * @return
   */
  public static Set<UsablePromotionResult> matchPromotion(String cachekey, Object ownerid, Object customerid,
      boolean islimit, String... sourceformkey) {
    // Same as matchAndExecutePromotion except for the MATCH operation, so promotions are listed
    // without being executed.
    PromotionAvailableContext context = new PromotionAvailableContext();
    context.setOwnerid(ownerid);
    context.setCustomerid(customerid);
    context.setOp(PromotionOpEnum.MATCH);
    context.setIslimit(islimit);
    if (sourceformkey.length == 0) {
      context.setSourceFromKey("");
    } else {
      context.setSourceFromKey(sourceformkey[0]);
    }
    new PromotionExecutor().execute(context);
    Set<UsablePromotionResult> results = getPromotionAvailableResult(context);
    DPMAppCache.putPromotionContextIntoCache(cachekey, results);
    return results;
  }

  /**
   * 从缓存中获取可用的促销政策清单
   * 
   * @param cachekey
   * @return
   */
  public static Set<UsablePromotionResult> loadPromotionAvailableContextFromCache(String cachekey) {
    // Returns whatever set matchPromotion or matchAndExecutePromotion cached under this key.
    return DPMAppCache.getPromotionContextIntoCache(cachekey);
  }

  public static void removePromotionContextFromCache(String cachekey) {
    DPMAppCache.removePromotionContextFromCache(cachekey);
  }

  /**
   * 立即执行政策
   * 
   * @param cachekey
   * @param order
   * @return
   */
  public static PromotionExecuteContext execute(String cachekey, PromotionOrder order) {
    log.info("渠道云：cachekey：" + cachekey + "\norder:" + order);
    // The key is required because the context is always cached under it afterwards.
    Objects.requireNonNull(cachekey);
    PromotionExecuteContext context = DPMAppCache.getContextFromCache(cachekey);
    context = new PromotionExecuteContext();
    context.setOp(PromotionOpEnum.MATCH_AND_EXECUTE);
    context.setOrder(order);
    context.setCachekey(cachekey);
    new PromotionExecutor().execute(context);
    DPMAppCache.putContextIntoCache(context);
    return context;
  }

  /**
   * 赠品档变化后，更新缓存中的满赠执行单
   * 
   * @param cachekey
   * @param executions
   */
  public static void putContextIntoCache(String cachekey, Set<AddPresentExecution> executions) {
    // A missing key fails at once; a key with no cached context simply returns without changes.
    Objects.requireNonNull(cachekey);
    PromotionExecuteContext context = DPMAppCache.getContextFromCache(cachekey);
    if (context == null) {
      return;
    }
    /**
     * 处理业务
     */
    Map<Object, List<AbstractExecution>> lists = new HashMap<>();
    // Groups the given gift executions by policy id, so each policy gets one list, for example
    // three executions for two policies give two lists.
    for (AddPresentExecution addPresentExecution : executions) {
      Object policyid = addPresentExecution.getPolicyid();
      List<AbstractExecution> aExecutions = lists.get(policyid);
      if (aExecutions == null) {
        aExecutions = new ArrayList<>();
        lists.put(policyid, aExecutions);
      }
      aExecutions.add(addPresentExecution);
    }
    Collection<ReplaceablePromotionExecution> rpes = context.getExecutions();
    // Each group is added as a new unit, marked used and in group 'A', to every cached replaceable
    // execution whose promotion id equals the group's policy id; groups whose policy is not in the
    // context are dropped.
    for (Map.Entry<Object, List<AbstractExecution>> entry : lists.entrySet()) {
      for (ReplaceablePromotionExecution replaceablePromotionExecution : rpes) {
        if (replaceablePromotionExecution.getPromotionid().equals(entry.getKey())) {
          PromotionExecutionUnit unit = new PromotionExecutionUnit();
          unit.setIsused(true);
          unit.setGroupnumber('A');
          unit.add(entry.getValue());
          replaceablePromotionExecution.add(unit);
        }
      }
    }
    /**
     * 更新缓存中的执行单
     */
    DPMAppCache.putContextIntoCache(context);
  }

  /**
   * 切换执行单
   * 
   * @param cachekey
   * @param order
   * @param promotionid
   * @return
   */
  public static PromotionExecuteContext switchExecutions(String cachekey, PromotionOrder order, Object promotionid,
      char groupnumber) {
    // Requires a context already cached under the key; the order is replaced by the one passed in
    // before execution reruns.
    Objects.requireNonNull(cachekey);
    PromotionExecuteContext context = DPMAppCache.getContextFromCache(cachekey);
    Promotion promotion = Promotion.getPromotion(promotionid);
    context.setOp(PromotionOpEnum.SWITCH_EXECUTION);
    context.setOrder(order);
    // The execution level is set one above the chosen promotion's priority, for example priority 3
    // gives level 4, and the chosen group is marked used before the executor runs.
    context.setExecutelevel(promotion.getPriority() + 1);
    context.changeUnitUsed(promotion, groupnumber);
    new PromotionExecutor().execute(context);
    DPMAppCache.putContextIntoCache(context);
    return context;
  }

  /**
   * 返回执行单中含有赠品结果的单据id
   * 
   * @param orderids
   * @return
   */
  public static Set<Object> getPromotionResultFromOrders(Set<Object> orderids) {
    // Collects ids of orders that have at least one execution entry of type addpresentbag; the set
    // removes repeats when an order has several such executions.
    Set<Object> ids = new HashSet<Object>();
    QFilter qFilter = new QFilter("order", "in", orderids);
    qFilter.and(new QFilter("entryentity.type", "=", "addpresentbag"));
    try (DataSet set = ORM.create().queryDataSet(PromotionUtil.class.getName(), "dpm_execution", "order.id id",
        qFilter.toArray())) {
      for (Row row : set) {
        ids.add(row.get("id"));
      }
    }
    return ids;
  }

  /**
   * Rebuilds a context from the stored rows of one order under a newly generated cache key, and
   * caches it so callers can continue with that key.
   */
  public static PromotionExecuteContext loadPromotionContextFromDB(Object orderid) {
    String cachekey = generateCacheKey();
    PromotionExecuteContext context = new PromotionExecuteContext();
    context.setCachekey(cachekey);
    // Policies come back sorted by priority, then exclusive ones first, so they are put into the
    // context in that order.
    DynamicObjectCollection policycol =
        QueryServiceHelper.query("dpm_order_relation", "policy.id,policy.priority",
            new QFilter[] {new QFilter("order", "=", orderid)}, "policy.priority,policy.isexclusive desc");
    DynamicObject[] executionunits = BusinessDataServiceHelper.load("dpm_execution",
        "policy.id,policy.priority,order,isused,groupnumber,entryentity.resultid,"
            + "entryentity.type,entryentity.entryid,entryentity.item,entryentity.resultname,"
            + "entryentity.combination,entryentity.unit,entryentity.attr,entryentity.qty,entryentity.pricediff,"
            + "entryentity.amountdiff,entryentity.sourceentryids,entryentity.multiple",
        new QFilter[] {new QFilter("order", "=", orderid)});
    // For each related policy, every loaded execution unit with the same policy id is turned into
    // a PromotionExecutionUnit and added to that policy's replaceable execution.
    for (DynamicObject policy : policycol) {
      Object policyid = policy.get("policy.id");
      Promotion promotion = Promotion.getPromotion(policy.get("policy.id"));
      ReplaceablePromotionExecution rpe = null; // 当到一个新的政策时，需要新建一个rpe，并在后续的rpe循环中增加而已
      for (DynamicObject executionunit : executionunits) {
        if (rpe == null)
          rpe = new ReplaceablePromotionExecution(policyid);
        if (policyid.equals(executionunit.get("policy.id"))) {
          PromotionExecutionUnit unit = PromotionExecutionFactory.loadUnit(executionunit);
          rpe.add(unit);
        }
      }
      context.put(promotion, rpe);
    }
    DPMAppCache.putContextIntoCache(context);
    return context;
  }

  /**
   * 持久化context对象
   * 
   * @param cachekey
   * @param orderid
   */

  public static void savePromotionContext(String cachekey, Object orderid) {
    // The context must still be in the cache under this key, since its promotions and executions
    // are what get written.
    PromotionExecuteContext ctx = PromotionUtil.loadPromotionContextFromCache(cachekey);
    // 清除单据相关政策单信息
    PromotionUtil.deletePromotionContext(orderid);
    // Old rows are deleted first, so that saving the same order again replaces its relations and
    // executions instead of adding duplicates.
    savePolicys(orderid, ctx.getPromotions());
    saveExecutions(orderid, ctx.getExecutions());
  }

  /**
   * 为有限量内容的促销政策生成限量单，并批量保存、提交、审核
   * 
   * @param promotionids 促销政策Id
   * @return 错误信息
   */
  public static Set<OperateErrorInfo> CreateLimitBill(Object... promotionids) {
    // Returns null, not an empty set, when no ids are given.
    Set<OperateErrorInfo> operateErrorInfos = null;
    if (promotionids == null || promotionids.length == 0) {
      return operateErrorInfos;
    }
    QFilter qFilter = new QFilter("id", "in", promotionids);
    // Only policies whose limit content id is above zero are loaded, so policies without limit
    // content get no bill.
    qFilter.and(new QFilter("limitcontent.id", ">", 0L));
    String strFields = "id,name,owner,starttime,endtime,customerrange,limitcontent";

    DynamicObject[] promotions =
        BusinessDataServiceHelper.load("dpm_policy", strFields, qFilter.toArray());
    // 1.取的所有促销政策
    // 2.依次构建新的限量单的DynamicObject
    int size = promotions.length;
    DynamicObject[] limits = new DynamicObject[size];
    operateErrorInfos = new HashSet<OperateErrorInfo>(size);
    DynamicObject limit = null;
    /*
     * 获取促销政策的限量内容，并放入其map中
     * 1.批量预生成限量单的pkid
     * 2.由于需要回写促销政策的限量内容字段，所以在构建时获取其pkid，设置限量信息时直接调用该limitid
     */
    int length = promotions.length;
    Map<Object, Object> limitids = new HashMap<>(length);
    // Ids are generated up front, one per policy, so each limit bill's id is known before saving
    // and can be written back to its limit content row.
    long[] limitPkIds = DBServiceHelper.genLongIds("T_DPM_LIMITCONTENT", length);
    Object limitid = null;
    for (int i = 0; i < length; i++) {
      DynamicObject policy = promotions[i];
      limit = BusinessDataServiceHelper.newDynamicObject("dpm_limit");
      String number = CodeRuleServiceHelper.getNumber("dpm_limit", limit, null);
      limitid = limitPkIds[i];
      // Keyed by limit content id; if two policies share one limit content, the later bill id
      // replaces the earlier one in this map, so only one write-back is made for it.
      limitids.put(policy.getDynamicObject("limitcontent").getPkValue(), limitid);
      limit.set("id", limitid);
      limit.set("number", number);
      setLimitInfo(limit, policy);
      limits[i] = limit;
    }
    /*
     * 回写与政策关联的限量ID
     * 使用原生执行SQL的方式修改
     */
    try (TXHandle h = TX.requiresNew();) {
      try {
        List<Object[]> paramsList = new ArrayList<>(limitids.size());
        // Parameter order follows the SQL: the new limit bill id first, then the limit content id.
        String updatesql = "UPDATE T_DPM_LIMITCONTENT SET FLIMITID = ?  WHERE FID = ? ";
        for (Map.Entry<Object, Object> entryinfo : limitids.entrySet()) {
          List<Object> dataValueList = new ArrayList<>(2);
          dataValueList.add(entryinfo.getValue());
          dataValueList.add(entryinfo.getKey());
          paramsList.add(dataValueList.toArray());
        }
        DB.executeBatch(new DBRoute("mdr"), updatesql, paramsList);
      } catch (Throwable e) {
        h.markRollback();
        log.info("drp_CreateLimitBill：" + e.getMessage());
        // No limit bill is saved when its id cannot be written back; the caller gets the error.
        operateErrorInfos.add(new ValidationErrorInfo("", 0, 0, 0, "500", "", "drp_CreateLimitBill：" + e.getMessage(),
            ErrorLevel.Error));
        return operateErrorInfos;
      }
    }
    // Each following step runs only on the ids the previous step succeeded with; for example, if
    // one of three bills fails to save, only two are submitted.
    OperationResult operation = OperationServiceHelper.executeOperate("save", "dpm_limit", limits, OperateOption.create());
    List<Object> listSuccessids = operation.getSuccessPkIds();
    if (!operation.isSuccess()) {
      setOperateErrorInfos(operation, operateErrorInfos, "save");
    }
    // The chain stops as soon as a step leaves no successful ids, returning the errors collected
    // so far.
    if (listSuccessids.size() == 0) {
      return operateErrorInfos;
    }

    operation = OperationServiceHelper.executeOperate("submit", "dpm_limit", listSuccessids.toArray(),
        OperateOption.create());
    listSuccessids = operation.getSuccessPkIds();
    if (!operation.isSuccess()) {
      setOperateErrorInfos(operation, operateErrorInfos, "submit");
    }
    if (listSuccessids.size() == 0) {
      return operateErrorInfos;
    }
    operation = OperationServiceHelper.executeOperate("audit", "dpm_limit", listSuccessids.toArray(),
        OperateOption.create());
    listSuccessids = operation.getSuccessPkIds();
    if (!operation.isSuccess()) {
      setOperateErrorInfos(operation, operateErrorInfos, "audit");
    }
    // The returned set holds errors from every step that reported failure, and is empty when all
    // three steps succeed.
    return operateErrorInfos;
  }
  
  /**
   * 返回有限量的政策pkid
   * 
   * @param promotionids 促销政策ids
   * @return 限量政策的pkid集合
   */
  public static Set<Object> getPromotionByLimit(Object... promotionids) {
    // Null input or an empty array gives null, matching CreateLimitBill's convention.
    Set<Object> limitpolicyids = null;
    if (promotionids == null || promotionids.length == 0)
      return limitpolicyids;
    
    limitpolicyids = new HashSet<Object>(promotionids.length);
    // Finds limit bills whose policy entry points to one of the given promotions and returns those
    // promotion ids; promotions with no limit bill are left out.
    QFilter qFilter = new QFilter("policy.promotionpolicy.id", "in", promotionids);
    try (DataSet set = ORM.create().queryDataSet("", "dpm_limit", 
        "policy.promotionpolicy.id promotionid", qFilter.toArray())) {
      for (Row row : set) {
        limitpolicyids.add(row.get("promotionid"));
      }
    }
    return limitpolicyids;
  }
  
  // 增加政策和单据的关系
  private static void savePolicys(Object orderid, Set<Promotion> policyset) {
    // An empty set saves nothing; otherwise one order-to-policy relation is built per promotion
    // and all are saved in one call.
    if (policyset.isEmpty())
      return;
    List<DynamicObject> objlist = new LinkedList<>();
    for (Promotion promotion : policyset) {
      DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("dpm_order_relation");
      relation.set("order", orderid);
      relation.set("policy", promotion.getId());
      objlist.add(relation);
    }
    SaveServiceHelper.save(objlist.toArray(new DynamicObject[objlist.size()]));
  }

  // 保存单据的执行单
  private static void saveExecutions(Object orderid, Collection<ReplaceablePromotionExecution> executionset) {
    // Every replaceable execution can produce several execution objects; each is stamped with the
    // order id so deletePromotionContext and loadPromotionContextFromDB can find it by order.
    if (executionset.isEmpty())
      return;
    List<DynamicObject> objlist = new LinkedList<>();
    for (ReplaceablePromotionExecution rpe : executionset) {
      List<DynamicObject> executions = rpe.createExecution();
      executions.forEach(k -> k.set("order", orderid));
      objlist.addAll(executions);
    }
    SaveServiceHelper.save(objlist.toArray(new DynamicObject[objlist.size()]));
  }

  /**
   * 批量清除单据相关政策单信息
   * 
   * @param orderids
   */

  public static void deletePromotionContext(Set<Object> orderids) {
    // An empty set returns early; otherwise relations and executions for all given orders are
    // deleted with one filter per entity.
    if (orderids.isEmpty())
      return;
    DeleteServiceHelper.delete("dpm_order_relation", new QFilter[] {new QFilter("order", "in", orderids)});
    DeleteServiceHelper.delete("dpm_execution", new QFilter[] {new QFilter("order", "in", orderids)});
  }

  /**
   * 清除单据中指定政策的政策单信息
   * 
   * @param orderid
   * @param promotionpolicyids
   */

  public static void deletePromotionExecution(Object orderid, Set<Object> promotionpolicyids) {
    if (promotionpolicyids.isEmpty())
      return;
    // The same order-and-policy filter is used for both entities, so only the listed policies'
    // rows for this order are removed.
    QFilter qFilter = new QFilter("order", "=", orderid);
    qFilter.and(new QFilter("policy", "in", promotionpolicyids));
    DeleteServiceHelper.delete("dpm_order_relation", qFilter.toArray());
    DeleteServiceHelper.delete("dpm_execution", qFilter.toArray());
  }

  /**
   * 清除单据相关政策单信息
   * 
   * @param orderid
   */

  public static void deletePromotionContext(Object orderid) {
    // Unlike the set version, there is no empty check; both entities are deleted by order id.
    DeleteServiceHelper.delete("dpm_order_relation", new QFilter[] {new QFilter("order", "=", orderid)});
    DeleteServiceHelper.delete("dpm_execution", new QFilter[] {new QFilter("order", "=", orderid)});
  }

  /**
   * 删除缓存
   * 
   * @param cachekey
   */
  public static void removePromotionCache(String cachekey) {
    // Removes the execution context cached under the key; the set cached by matchPromotion is
    // removed through removePromotionContextFromCache instead.
    DPMAppCache.removeContextFromCache(cachekey);
  }

  /**
   * 删除政策
   * 
   * @param cachekey
   * @param policyids
   */
  public static void removeContextFromPolicy(String cachekey, Set<Object> policyids) {
    DPMAppCache.removeContextFromPolicy(cachekey, policyids);
  }

  public static PromotionExecuteContext loadPromotionContextFromCache(String cachekey) {
    return DPMAppCache.getContextFromCache(cachekey);
  }

  public static ExecutionInCache getExecutionInCache(String pageid, Object executionid) {
    return DPMAppCache.getExecutionFromCache(pageid, executionid);
  }

  // 生成缓存的cachekey
  private static String generateCacheKey() {
    // A random UUID with its hyphens removed, giving 32 hexadecimal characters.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /**
   * 构建使用的促销政策详细项，所享受商品项信息
   * 
   * @param context 客户端查询的上下文
   * @return 返回使用的促销政策详细项，所享受商品项信息
   */
  private static Set<UsablePromotionResult> getPromotionAvailableResult(PromotionAvailableContext context) {
    // A null context gives null; otherwise one result per matched promotion is built, with its
    // item ranges taken from the context entry for that promotion.
    Set<UsablePromotionResult> promotionInfos = null;
    if (context != null) {
      Set<Promotion> promotions = context.getPromotions();
      promotionInfos = new HashSet<>(promotions.size());
      UsablePromotionResult usablePromotionResult = null;
      for (Promotion promotion : promotions) {
        usablePromotionResult = new UsablePromotionResult();
        usablePromotionResult.setId(promotion.getId());
        usablePromotionResult.setNumber(promotion.getNumber());
        usablePromotionResult.setName(promotion.getName());
        usablePromotionResult.setPriority(promotion.getPriority());
        usablePromotionResult.setStarttime(promotion.getstarttime());
        usablePromotionResult.setEndtime(promotion.getendtime());
        usablePromotionResult.setLeftLimitqty(promotion.getLeftLimitqty());
        usablePromotionResult.setItemRanges(context.get(promotion));
        promotionInfos.add(usablePromotionResult);
      }
    }
    return promotionInfos;
  }
  
  /**
   * 设置限量政策信息
   * @param limit
   * @param policy
   */
  private static void setLimitInfo(DynamicObject limit, DynamicObject policy) {
    
    // 创建时间
    limit.set("createtime", TimeServiceHelper.now());
    // 创建人
    limit.set("creator", UserUtil.getUserID());
    // 是否生效
    limit.set("enable", "1");
    // 限量类型
    limit.set("limittype", "qty");
    // 修改人
    limit.set("modifier", UserUtil.getUserID());
    // 修改时间
    limit.set("modifytime", TimeServiceHelper.now());
    // 规则名称
    limit.set("name", String.format("%s限量", policy.getString("name")));
    // 所属组织
    limit.set("owner", policy.get("owner"));
    // 生效日期
    limit.set("starttime", policy.getDate("starttime"));
    // 失效日期
    limit.set("endtime", policy.getDate("endtime"));
    // 审核状态
    limit.set("status", "A");
    // 是否自动关联政策
    limit.set("isactonpolicy", Boolean.TRUE);
    // 客户范围
    limit.set("customerrangeid", policy.getDynamicObject("customerrange").getPkValue());

    // 构建关联政策分录
    DynamicObjectCollection policys = limit.getDynamicObjectCollection("policy");
    // Wrapped in beginInit and endInit; the new bill's policy entries start empty, so row 0 is the
    // one just added, with sequence 1 pointing at the source policy.
    policys.beginInit();
    policys.addNew();
    policys.get(0).set("Seq", 1);
    policys.get(0).set("promotionpolicy", policy.getPkValue());
    policys.endInit();
    
    // 构建促销政策下限量信息分录
    DynamicObjectCollection qtylimititems = limit.getDynamicObjectCollection("qtylimititems");
    // One limit row is built per entry of the policy's limit content, with sequence numbers
    // starting at 1.
    DynamicObject limitcontent = policy.getDynamicObject("limitcontent");
    DynamicObjectCollection itemEntrys = limitcontent.getDynamicObjectCollection("entryentity");
    qtylimititems.beginInit();
    UnitBatchHandler unitBatchHandler = new UnitBatchHandler();
    for (int j = 0; j < itemEntrys.size(); j++) {
      DynamicObject itemEntry = itemEntrys.get(j);
      qtylimititems.addNew();
      DynamicObject item = itemEntry.getDynamicObject("item");
      DynamicObject baseunit = itemEntry.getDynamicObject("baseunit");
      qtylimititems.get(j).set("Seq", j + 1);
      qtylimititems.get(j).set("item", item.getPkValue());
      DynamicObject unit = itemEntry.getDynamicObject("unit");
      qtylimititems.get(j).set("baseunit", baseunit);
      qtylimititems.get(j).set("unit", unit);
      qtylimititems.get(j).set("attr", itemEntry.get("attr"));
      BigDecimal limitqty = itemEntry.getBigDecimal("limitqty");
      qtylimititems.get(j).set("limitqty", limitqty);
      // The remaining quantity starts equal to the limit, since nothing has been used yet when the
      // bill is created.
      qtylimititems.get(j).set("leftlimitqty", limitqty);
      BigDecimal limitBaseQty = BigDecimal.ZERO;
      // When a unit is set and differs from the base unit, the limit is converted to base quantity
      // through UnitBatchHandler; for a null unit or the base unit itself, the limit is copied
      // unchanged, for example 10 in the base unit stays 10.
      if (unit != null && !baseunit.getPkValue().equals(unit.getPkValue())) {
         limitBaseQty = unitBatchHandler.getBaseQty(item.get("id"), limitqty, unit.getPkValue());
      } else {
        limitBaseQty = limitqty;
      }
      qtylimititems.get(j).set("limitbaseqty", limitBaseQty);
      // The remaining base quantity also starts equal to the base limit.
      qtylimititems.get(j).set("leftlimitbaseqty", limitBaseQty);
    }
    qtylimititems.endInit();
  }
  
  /**
   * 构建操作错误信息
   * @param operation 操作结果
   * @param operateErrorInfos 操作错误信息
   * @param operationKey 具体的操作标识
   */
  private static void setOperateErrorInfos(OperationResult operation, Set<OperateErrorInfo> operateErrorInfos, String operationKey) {
    
    // Maps the step key to the step name shown in front of each message; an unknown key leaves the
    // name empty.
    String operationName = "";
    switch (operationKey) {
      case "save":
        operationName = "保存促销限量";
        break;
      case "submit":
        operationName = "提交促销限量";
        break;
      case "audit":
        operationName = "审核促销限量";
        break;
    }
    // Adds one error per validation message, each prefixed with the step name; if there are no
    // validation errors, one error with the operation's overall message is added instead.
    List<ValidateResult> validateresults = operation.getValidateResult().getValidateErrors();
    if (validateresults.size() > 0) {
      for (ValidateResult validateresult : validateresults) {
        for (OperateErrorInfo operateErrorInfo : validateresult.getAllErrorInfo()) {
          operateErrorInfos.add(new ValidationErrorInfo("", 0, 0, 0, "500", "",
              String.format("%s：%s", operationName, operateErrorInfo.getMessage()), ErrorLevel.Error));
        }
      }
    } else {
      operateErrorInfos.add(new ValidationErrorInfo("", 0, 0, 0, "500", "",
          String.format("%s：%s", operationName, operation.getMessage()), ErrorLevel.Error));
    }
  }
  
}
