/*
 * Base for promotion results backed by a stored record loaded once in the constructor. Subclasses
 * compute order changes in calExecution. returnExecution picks the condition, calls calExecution
 * and stamps each returned execution with the record's primary key. The helpers read the item
 * range, condition and name from the same record.
 */
package kd.drp.dpm.common.model.result;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.CompareORCalculateUtil;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.condition.impl.AbstractCondition;
import kd.drp.dpm.common.model.execution.AbstractExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

public abstract class AbstractResult implements IPromotionResult{

	public AbstractResult(Object resultid,String resulttype) {
		// resulttype names the entity the id is loaded from; the loaded object is kept for this
		// instance's lifetime.
		this.model = BusinessDataServiceHelper.loadSingle(resultid,resulttype);
	}

	public final static String ISLADDER = "isladder";
	public final static String STARTLADDERQTY = "startladderqty";
	public final static String ENDLADDERQTY = "endladderqty";

	
	private DynamicObject model;
	
	protected DynamicObject getResultModel() {
		return this.model;
	}
	
	protected DynamicObject getItemRangeModel() {
		return this.model.getDynamicObject("itemrange");
	}
	
	protected List<PromotionOrderEntry> genEntrySetInRange(PromotionOrder order){
		DynamicObject itemrange = this.model.getDynamicObject("itemrange");
		return CompareORCalculateUtil.genEntrysInRange(order.getEntries(), itemrange);
	}

	@Override
	public List<AbstractExecution> returnExecution(PromotionOrder order,
			Object... conditionid) {
		Object condition = this.getConditionID();
		// The record's own condition wins; a caller's id is used only when the record has none,
		// and then only the first one passed.
		if (condition == null && conditionid.length > 0)
			condition = conditionid[0];
		List<AbstractExecution> list = this.calExecution(order, condition == null ? null : (AbstractCondition) Promotion.getCondition(condition));
		// A null from calExecution is passed on as null, not as an empty list.
		if (list == null)
			return null;
		for (AbstractExecution execution : list)
			execution.setResultid(this.model.getPkValue());
		return list;
	}

	protected abstract List<AbstractExecution> calExecution(
			PromotionOrder order, AbstractCondition condition);
	
	public DynamicObject getConditionDyObj() {
		Object conditionid = this.model.get("condition.id");
		if (conditionid == null)
			return null;
		// Loads a fresh copy from dpm_condition on each call.
		return BusinessDataServiceHelper.loadSingle(conditionid, "dpm_condition");
	}
	
	public Object getConditionID() {
		return this.model.get("condition.id");
	}

	public String getName(){
		return this.model.getString("name") ;
	}
}
