/*
 * Turns a promotion operation into an ordered list of newly created processor objects. getChains
 * reads the class names for the operation's chain from T_DPM_PROMOTIONCHAIN in the mdr database,
 * while getPromotionChains uses a fixed list of names. Both then load each named class by
 * reflection, so every call returns new instances. An operation neither method maps, null
 * included, ends in a KDBizException instead of a list.
 */
package kd.drp.dpm.common.chain;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.drp.dpm.common.chain.processor.IProcessor;
import kd.drp.dpm.common.chain.processor.IPromotionProcessor;

public class PromotionChainBuilder {

    /**
     * 获取当前操作的链表
     */
    public static List<IProcessor> getChains(PromotionOpEnum op) {
        // Empty means no chain key was chosen, and the check below turns that into an error; a
        // null op also lands there because no comparison matches it.
        String matchType = "";// 要查找的匹配类型
        // 当前操作为匹配的话
        if (op == PromotionOpEnum.MATCH) {
            matchType = "MATCH_CHAIN";
        }

        // 当前操作为匹配并执行的话
        if (op == PromotionOpEnum.MATCH_AND_EXECUTE) {
            matchType = "MATCH_AND_EXECUTE_CHAIN";
        }

        // 当前操作为切换执行的话
        if (op == PromotionOpEnum.SWITCH_EXECUTION) {
            // SWITCH_EXECUTION and EXECUTE both read the EXECUTE_CHAIN rows, so they build
            // identical processor lists.
            matchType = "EXECUTE_CHAIN";
        }

        // 当前操作为执行的话
        if (op == PromotionOpEnum.EXECUTE) {
            matchType = "EXECUTE_CHAIN";
        }

        if (matchType.isEmpty()) {
            // The message is built from two localized pieces with the operation name placed
            // between them.
            throw new KDBizException(ResManager.loadKDString("不存在key值为", "PromotionChainBuilder_0",
                "drp-dpm-common", new Object[0]) + op + ResManager.loadKDString("的促销执行链",
                    "PromotionChainBuilder_1", "drp-dpm-common", new Object[0]));
        }
        // FSEQ order is the order the processors run in; rows whose FENABLE is not 1 are left out,
        // and no rows gives an empty chain, not an error.
        String sql =
            "SELECT FID,FMATCHTYPE,FMATCHCHAIN,FENABLE,FSEQ FROM T_DPM_PROMOTIONCHAIN WHERE FMATCHTYPE=? ORDER BY FSEQ";
        SqlParameter[] params = new SqlParameter[1];
        // The chain key is bound as an NVARCHAR parameter rather than joined into the SQL text.
        params[0] = new SqlParameter(":matchType", java.sql.Types.NVARCHAR,
            matchType);
        List<String> processorclass =
            DB.query(new DBRoute("mdr"), sql, params, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws Exception {
                    List<String> processorclass = new ArrayList<>(16);
                    while (rs.next()) {
                        if ("1".equals(rs.getString("FENABLE"))) {
                            // Each kept row adds its class name as stored, and duplicates are not
                            // removed, so a class listed twice runs twice.
                            processorclass.add(rs.getString("FMATCHCHAIN"));
                        }
                    }
                    return processorclass;
                }
            });

        // Sized to the name count because each name yields exactly one processor, or the whole
        // call fails.
        List<IProcessor> processors = new ArrayList<>(processorclass.size());

        for (String classname : processorclass) {
            IProcessor processor = null;
            try {
                // Needs a public no-argument constructor; any load, creation or access failure
                // stops the build and no partial chain is returned.
                processor = (IProcessor)Class.forName(classname).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new KDBizException(ResManager.loadKDString("初始化促销处理器", "PromotionChainBuilder_2",
                    "drp-dpm-common", new Object[0]) + classname + ResManager.loadKDString("失败",
                        "PromotionChainBuilder_3", "drp-dpm-common", new Object[0]));
            }
            processors.add(processor);
        }

        return processors;
    }
    
    
    
    /**
     * Builds the availability chain from hard-coded class names instead of the database;
     * MATCH_AND_EXECUTE lists the match processor before the execute-available one.
     */
    public static List<IPromotionProcessor> getPromotionChains(PromotionOpEnum op){
        List<String> processorclass=null;
        // 当前操作为匹配的话
        if (op == PromotionOpEnum.MATCH) {
            processorclass=new ArrayList<>(1);
            processorclass.add("kd.drp.dpm.common.chain.processor.MatchAvailablePromotionProcessor");
        }

        // 当前操作为匹配并执行的话
        else if (op == PromotionOpEnum.MATCH_AND_EXECUTE) {
            processorclass=new ArrayList<>(2);
            processorclass.add("kd.drp.dpm.common.chain.processor.MatchAvailablePromotionProcessor");
            processorclass.add("kd.drp.dpm.common.chain.processor.ExecuteAvailablePromotionProcessor");
        }else{
            // SWITCH_EXECUTION, EXECUTE and a null op all end here.
            throw new KDBizException(ResManager.loadKDString("不存在key值为", "PromotionChainBuilder_0",
                "drp-dpm-common", new Object[0]) + op + ResManager.loadKDString("的促销执行链",
                    "PromotionChainBuilder_1", "drp-dpm-common", new Object[0]));
        }

        List<IPromotionProcessor> processors = new ArrayList<>(processorclass.size());

        for (String classname : processorclass) {
            IPromotionProcessor processor = null;
            try {
                // Same reflective creation as getChains, so each call yields new instances.
                processor = (IPromotionProcessor)Class.forName(classname).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new KDBizException(ResManager.loadKDString("初始化促销处理器", "PromotionChainBuilder_2",
                    "drp-dpm-common", new Object[0]) + classname + ResManager.loadKDString("失败",
                        "PromotionChainBuilder_3", "drp-dpm-common", new Object[0]));
            }
            processors.add(processor);
        }

        return processors;
    }
}
