/*
 * Keeps the alternative execution units of one promotion keyed by group letter. add gives each
 * unit without a letter the next free one; changeUnitUsed marks one letter as used and clears the
 * rest; putOnOrder applies only used units. createExecution builds one stored record per unit and
 * passes promotionid as the policy id.
 */
package kd.drp.dpm.common.model.execution;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 可替代的执行结果对象。<br/>
 * 多组执行结果间，可任意替换。
 */
@SdkDeprecated
public class ReplaceablePromotionExecution {

    /**
     * Hands out 'a' to 'j' in order and throws on the eleventh call. Letters skipped by add still
     * use up this budget.
     */
    private static class GroupNoGenerator {
        private final char[] charset = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'};
        private int index = 0;

        public char generateGroupNo() {
            if (index > 9) {
                throw new KDBizException(ResManager.loadKDString("组别不能超过十组", "ReplaceablePromotionExecution_0",
                        "drp-dpm-common", new Object[0]));
            }
            return charset[index++];
        }
    }

    // 组别号 -> 执行结果单元
    private Map<Character, PromotionExecutionUnit> unitmap;

    private GroupNoGenerator generator;

    private Object promotionid;

    public ReplaceablePromotionExecution(Object promotionid) {
        unitmap = new HashMap<Character, PromotionExecutionUnit>();
        generator = new GroupNoGenerator();
        this.promotionid = promotionid;
    }

    public Map<Character, PromotionExecutionUnit> getUnitmap() {
        return unitmap;
    }

    /**
     * A unit that already has a group number keeps it. Generated letters skip letters already in
     * the map, so no unit is replaced by a new one.
     */
    public void add(PromotionExecutionUnit unit) {
        Character groupnumber = unit.getGroupnumber();
        if (groupnumber == null) {
            // Draws letters until one is free. For example, with 'a' already stored from a loaded
            // unit, the draws give 'a' (taken) and then 'b', which is assigned.
            do {
                groupnumber = generator.generateGroupNo();
            } while (unitmap.containsKey(groupnumber));
            unit.setGroupnumber(groupnumber);
        }
        // A preset letter is stored as is, so it replaces any unit already held under that letter.
        unitmap.put(groupnumber, unit);
    }

    public PromotionExecutionUnit get(Character groupnumber) {
        return unitmap.get(groupnumber);
    }

    /**
     * 是否可替换。<br/>
     * 对于一个promotion来说，若它的执行结果包括多组时，其执行结果能进行替换。
     */
    public boolean isReplaceable() {
        // True only with two or more units; one unit or an empty map gives false.
        if (unitmap.size() > 1) {
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return unitmap.isEmpty();
    }

    public void putOnOrder(PromotionOrder order) {
        // HashMap order is unspecified, so when several units are marked used, the order in which
        // they act on the order is not fixed.
        for (PromotionExecutionUnit unit : unitmap.values()) {
            if (unit.isUsed())
                unit.putOnOrder(order);
        }
    }

    public void changeUnitUsed(PromotionOrder order, char groupnumber) {
        for (Map.Entry<Character, PromotionExecutionUnit> entry : unitmap.entrySet()) {
            // The Character key is unboxed and compared by value. Every unit is rewritten: the
            // match becomes used and all others unused, so an unknown letter leaves none used.
            entry.getValue().setIsused(entry.getKey() == groupnumber);
        }
    }

    public Object getPromotionid() {
        return promotionid;
    }

    public List<DynamicObject> createExecution() {
        List<DynamicObject> list = new LinkedList<DynamicObject>();
        for (Map.Entry<Character, PromotionExecutionUnit> entry : unitmap.entrySet()) {
            PromotionExecutionUnit unit = entry.getValue();
            // The promotion id is what each unit loads as its "dpm_policy" reference.
            list.add(unit.createExecution(promotionid));
        }
        return list;
    }

}
