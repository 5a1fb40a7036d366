/*
 * One group of execution results that are applied together; the groups held by a
 * ReplaceablePromotionExecution are alternatives to each other. putOnOrder passes the order to
 * each execution in list order. createExecution builds a "dpm_execution" record whose entry rows
 * are filled by each execution's handleExecution. The list getter and setter copy, so callers
 * change the internal list only through add.
 */
package kd.drp.dpm.common.model.execution;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 执行结果单元。<br/>
 * 一个单元表示一组执行结果<br/>
 * 若有多组执行结果，多组执行结果之间为互斥关系。<br/>
 * 
 */
public class PromotionExecutionUnit {

    /**
     * Set to a new global long id by the no-arg constructor; the boolean constructor leaves it
     * null until setId.
     */
    private Object id;

    private static class GroupNoGenerator {
        private char[] charset = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'};
        private int index = 0;

        public char generateGroupNo() {
            return charset[index++];
        }
    }

    /**
     * 一组执行结果。
     */
    private List<AbstractExecution> executionlist;

    /**
     * Returns a copy, so changes to the returned list do not reach this unit.
     */
    public List<AbstractExecution> getExecutionlist() {
        List<AbstractExecution> list = new LinkedList<AbstractExecution>();
        list.addAll(executionlist);
        return list;
    }

    public void setExecutionlist(List<AbstractExecution> executionlist) {
        List<AbstractExecution> list = new LinkedList<AbstractExecution>();
        list.addAll(executionlist);
        this.executionlist = list;
    }

    public boolean isIsused() {
        return isused;
    }

    private boolean isused = false;

    /**
     * Null until assigned by ReplaceablePromotionExecution.add or loadUnit, and written to the
     * record as is.
     */
    private Character groupnumber = null;

    public PromotionExecutionUnit() {
        id = DBServiceHelper.genGlobalLongId();
        executionlist = new LinkedList<AbstractExecution>();
    }

    public PromotionExecutionUnit(boolean isUsed) {
        this.isused = isUsed;
        executionlist = new LinkedList<AbstractExecution>();
    }

    /**
     * Null executions are dropped, so putOnOrder and createExecution never see a null element.
     */
    public void add(AbstractExecution execution) {
        if (execution != null) {
            executionlist.add(execution);
        }
    }

    public void add(List<AbstractExecution> list) {
        if (list != null) {
            executionlist.addAll(list);
        }
    }

    public void putOnOrder(PromotionOrder order) {
        for (IPromotionExecution execution : executionlist) {
            execution.putOnOrder(order);
        }
    }

    public boolean isUsed() {
        return isused;
    }

    public void setIsused(boolean isUsed) {
        this.isused = isUsed;
    }

    public Character getGroupnumber() {
        return groupnumber;
    }

    public void setGroupnumber(Character groupnumber) {
        this.groupnumber = groupnumber;
    }

    /**
     * The record reuses this unit's id, so repeated calls build records with the same id. The
     * policy reference is loaded with id and number.
     */
    public DynamicObject createExecution(Object policyid) {

        DynamicObject executionunit = BusinessDataServiceHelper.newDynamicObject("dpm_execution");
        executionunit.set("id", id);
        executionunit.set("isused", isused);
        executionunit.set("groupnumber", groupnumber);
        executionunit.set("policy", BusinessDataServiceHelper.loadSingle(policyid, "dpm_policy", "id,number"));

        // One new entry row per execution, in list order, filled by that execution's
        // handleExecution.
        DynamicObjectCollection col = executionunit.getDynamicObjectCollection("entryentity");
        for (AbstractExecution execution : executionlist) {
            execution.handleExecution(col.addNew());
        }

        return executionunit;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

}
