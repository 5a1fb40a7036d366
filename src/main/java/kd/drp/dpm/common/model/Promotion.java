/*
 * Loads promotion policies from the "dpm_policy" entity into Promotion objects and keeps them in a
 * static cache, bounded at 50 and keyed by policy id. getPromotion and getPromotions read each
 * cached policy's modifytime again and call loadPromotions to rebuild any copy that is older.
 * loadPromotions builds one entry per entry row, ordered from highest seq down. For expressions
 * made only of ids joined by AND or OR, it also evicts those ids from the condition and result
 * caches. getCondition and getResult parse and cache by the text form of an id, so a reloaded
 * policy causes its named ids to be parsed again.
 */
package kd.drp.dpm.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.model.condition.IPromotionCondition;
import kd.drp.dpm.common.model.result.IPromotionResult;
import kd.drp.dpm.common.parse.PromotionConditionParser;
import kd.drp.dpm.common.parse.PromotionResultParser;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class Promotion {
    /**
     * Primary key of the policy row; getPromotions caches the object under this value.
     */
    private Object              id               ; // 促销ID
    private String              number           ; // 促销编码
    private String              name             ; // 促销名称
    private int                 priority         ; // 优先级
    private boolean             isexclusive      ; // 是否排他
    private Date                starttime        ; // 开始时间
    private Date                endtime          ; // 结束时间
    /**
     * islimit and leftlimitqty are not read by loadPromotions; they change only through setislimit
     * and setLeftLimitqty.
     */
    private boolean             islimit          ; // 是否限量
    private BigDecimal          leftlimitqty     ; // 剩余量
    private boolean             iscombinationsplit;
    private Date                modifytime       ; // 最后修改时间
    /**
     * Holds one PromotionEntry per entry row, in descending seq order. Index 0 is the row with the
     * highest seq.
     */
    private List<PromotionEntry> entrylist = new ArrayList<>();

    // 本地对象缓存
    private static LocalCache<Object, Promotion> promotioncache = new LocalCache<>(50);
    /**
     * Parsed conditions and results are cached by id. loadPromotions evicts every id it finds in a
     * reloaded policy's expressions, so the next getCondition or getResult parses them again.
     */
    private static LocalCache<Object, IPromotionCondition> conditioncache = new LocalCache<>(100);
    private static LocalCache<Object, IPromotionResult> resultcache = new LocalCache<>(100);

    /**
     * Lists the header fields plus seq and both expressions of each entryentity row. Every field
     * that loadPromotions reads must appear here.
     */
    private static final String QUERY_FIELD = "id,number,name,priority,isexclusive,starttime,endtime,modifytime,iscombinationsplit" +
            ",entryentity.seq,entryentity.conditionexp,entryentity.resultexp";


    /**
     * Bounded cache in insertion order. get does not refresh an entry, so the oldest one put is
     * evicted first. get, put and remove are synchronized.
     */
    private static class LocalCache<K,V> extends LinkedHashMap<K, V> {
        private static final long serialVersionUID = 1L;
        /**
         * The default of 100 is always replaced by the constructor argument.
         */
        private int cachesize = 100;

        private LocalCache(int cachesize) {
            super();
            this.cachesize = cachesize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // LinkedHashMap calls this after each insert, and returning true drops the eldest
            // entry. With cachesize 50, putting a 51st distinct key evicts the first key put.
            return size() > cachesize;
        }

        @Override
        public synchronized V put(K key, V value) {
            return super.put(key, value);
        }

        @Override
        public synchronized V get(Object key) {
            return super.get(key);
        }

        @Override
        public synchronized V remove(Object key) {
            return super.remove(key);
        }
    }

    /**
     * Instances are created only by loadPromotions.
     */
    private Promotion() { }

    /**
     * Fetches all requested ids in one "in" query and builds a Promotion for each row returned. An
     * id with no row is simply absent from the set. Promotion does not override equals, so the set
     * holds distinct objects.
     */
    private static Set<Promotion> loadPromotions(Set<Object> policyids) {
        // 查询促销政策
        QFilter fs = new QFilter("id","in",policyids);

        Set<Promotion> promotions = new HashSet<>(policyids.size());
        // 加载促销政策
        Map<Object, DynamicObject> policys = BusinessDataServiceHelper.loadFromCache("dpm_policy", QUERY_FIELD, fs.toArray());
        for (DynamicObject policy : policys.values()) {
            Promotion promotion = new Promotion();
            promotion.id           = policy.getPkValue();
            promotion.number       = policy.getString("number");
            promotion.name         = policy.getLocaleString("name").getLocaleValue();
            promotion.priority     = policy.getInt("priority");
            promotion.isexclusive  = policy.getBoolean("isexclusive");
            promotion.starttime    = policy.getDate("starttime");
            promotion.endtime      = policy.getDate("endtime");
            promotion.iscombinationsplit = policy.getBoolean("iscombinationsplit");
            promotion.modifytime   = policy.getDate("modifytime");

            // 按序号倒序加载条件与结果表达式
            DynamicObjectCollection entrys = policy.getDynamicObjectCollection("entryentity");
            String conditionexp = "";
            String resultexp = "";
            // Counts i from entrys.size() down to 1 and scans for the row whose seq equals i. With
            // seqs 1, 2, 3, entrylist becomes 3, 2, 1. A row whose seq lies outside 1..size is
            // never added.
            for (int i=entrys.size();i>=1;i--) {
                for (DynamicObject entry : entrys ) {
                    int seq = entry.getInt("seq");
                    if ( i == seq ) {
                        conditionexp = entry.getString("conditionexp");
                        resultexp = entry.getString("resultexp");
                        promotion.entrylist.add(new PromotionEntry(conditionexp,resultexp));

                        // 清空原先的缓存
                        if ( conditionexp != null && !conditionexp.trim().isEmpty()
                                && conditionexp.matches("^\\d{1,}((AND|OR)\\d{1,})*$") ) {
                            String[] conditions = conditionexp.split("AND|OR");
                            for (String condition : conditions) {
                                conditioncache.remove(condition);
                            }
                        }
                        if ( resultexp != null && !resultexp.trim().isEmpty()
                                && resultexp.matches("^\\d{1,}((AND|OR)\\d{1,})*$") ) {
                            String[] results = resultexp.split("AND|OR");
                            for (String result : results) {
                                resultcache.remove(result);
                            }
                        }
                        // Stops at the first row with this seq, so when two rows share a seq only
                        // one of them is kept.
                        break;
                    }
                }
            }

            promotions.add(promotion);
        }
        return promotions;
    }

    /**
     * Returns the cached object unless the stored policy has a later modifytime, in which case it
     * reloads. If nothing is cached and no row exists, the result is null.
     */
    public static Promotion getPromotion(Object policyid) {
        Promotion promotion = promotioncache.get(policyid);

        // 如果政策已经修改过，则对于policy进行一次更新。
        if (promotion != null) {
            // Only id and modifytime are needed for the freshness check.
            DynamicObject tempPolicy = BusinessDataServiceHelper.loadSingleFromCache(policyid, "dpm_policy", "id,modifytime");
            Date modifydate = tempPolicy.getDate("modifytime");
            Date cacheProDate = promotion.getModifytime();
            // Reloads only when the cached time is strictly earlier; an equal time keeps the
            // cached object.
            if ( cacheProDate.compareTo(modifydate) < 0 ) {
                promotion = null ;
            }
        }

        if (promotion == null) {

            // Wraps the single id so that the set-based loader can be reused. The loop below sees
            // at most one Promotion.
            Set<Object> policyids = new HashSet<>(1);
            policyids.add(policyid);
            Set<Promotion> promotions = loadPromotions(policyids);
            Iterator<Promotion> it = promotions.iterator();

            while(it.hasNext()) {
                promotion = it.next() ;
                promotioncache.put(policyid,promotion);
            }
        }
        return promotion;
    }


    /**
     * Splits the ids into cached and uncached, checks every cached one in a single modifytime
     * query, then reloads stale and uncached ids together. A cached id that the freshness query
     * does not return is left out of the result.
     */
    public static Set<Promotion> getPromotions(Set<Object> policyids) {

        int size = policyids.size();
        Set<Promotion> promotions = new HashSet<>(size);
        Set<Object> ids = new HashSet<>(size);
        Map<Object,Promotion> mapPromotions = new HashMap<>(size);

        // 先把本地促销加载出来
        for (Object policyid : policyids) {
            Promotion promotion = promotioncache.get(policyid);
            if ( promotion != null ) {
                mapPromotions.put(policyid,promotion);
            } else {
                ids.add(policyid);
            }
        }

        // The freshness query runs only when at least one id was found in the cache.
        if ( mapPromotions.size() > 0 ) {
            QFilter fs = new QFilter("id","in",mapPromotions.keySet());
            Map<Object,DynamicObject> tempPolicys = BusinessDataServiceHelper.loadFromCache("dpm_policy", "id,modifytime", fs.toArray());

            Promotion promotion = null;
            Object id = null ;

            for (Map.Entry<Object, DynamicObject> tempPolicy : tempPolicys.entrySet()) {
                Date modifydate = tempPolicy.getValue().getDate("modifytime");
                id = tempPolicy.getKey() ;
                promotion = mapPromotions.get(id);
                Date cacheProDate = promotion.getModifytime();
                // Same rule as getPromotion: a strictly newer stored time sends the id to be
                // reloaded, otherwise the cached object is used as is.
                if ( cacheProDate.compareTo(modifydate) < 0 ) {
                    // 说明相应的对象并不满足条件，需要重新加载
                    ids.add(tempPolicy.getKey());
                } else {
                    promotions.add(promotion);
                }
            }
        }

        // 本地修改了的缓存
        if ( ids.size() > 0 ) {
            // Reloaded objects replace their cache entries under their own ids, which also evicts
            // the oldest entries once 50 are held.
            for (Promotion promotion : loadPromotions(ids)) {
                promotions.add(promotion);
                promotioncache.put(promotion.getId(),promotion);
            }
        }
        return promotions;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isIsexclusive() {
        return isexclusive;
    }

    public Date getstarttime() {
        return starttime;
    }

    public Date getendtime() {
        return endtime;
    }

    public void setislimit(boolean islimit) {
        this.islimit = islimit;
    }

    public boolean getislimit() {
        return islimit;
    }

    public void setLeftLimitqty(BigDecimal leftlimitqty) {
        this.leftlimitqty = leftlimitqty;
    }

    public BigDecimal getLeftLimitqty() {
        return leftlimitqty;
    }

    public boolean isIscombinationsplit() {
        return iscombinationsplit;
    }

    /**
     * Gives the number of entries, which is the valid index bound for getConditionExp and
     * getResultExp.
     */
    public int unitsize() {
        return this.entrylist.size() ;
    }

    public Date getModifytime() {
        return this.modifytime;
    }

    /**
     * Index 0 returns the expression of the highest-seq entry, following the order built in
     * loadPromotions.
     */
    public String getConditionExp(int index) {
        return this.entrylist.get(index).getConditionexp() ;
    }

    public String getResultExp(int index) {
        return this.entrylist.get(index).getResultexp() ;
    }

    /**
     * Holds the condition and result expression strings taken from one entry row.
     */
    private static class PromotionEntry
    {
        private String conditionexp ;
        private String resultexp ;

        private PromotionEntry(String conditionexp,String resultexp) {
            this.conditionexp = conditionexp;
            this.resultexp = resultexp;
        }

        public String getConditionexp() {
            return conditionexp;
        }

        public String getResultexp() {
            return resultexp;
        }
    }

    /**
     * Parses the condition on a cache miss and caches the result under conditionid as text, the
     * form loadPromotions evicts.
     */
    public static IPromotionCondition getCondition(Object conditionid) {
        // The key is String.valueOf(conditionid), so a numeric id and its text form share an entry
        // and match what loadPromotions evicts.
        IPromotionCondition condition = conditioncache.get(String.valueOf(conditionid));
        if (condition == null) {
            // If the parser returns null, null is stored, and the next call finds no value and
            // parses again.
            condition = PromotionConditionParser.parseCondition(conditionid);
            conditioncache.put(String.valueOf(conditionid),condition);
        }
        return condition ;
    }

    /**
     * Works like getCondition for results: it parses on a miss and caches under the text form of
     * the id.
     */
    public static IPromotionResult getResult(Object resultid) {
        IPromotionResult result = resultcache.get(String.valueOf(resultid));
        if (result == null) {
            result = PromotionResultParser.parseResult(resultid);
            resultcache.put(String.valueOf(resultid),result);
        }
        return result ;
    }

}
