/*
 * Static helpers that form plugins call from their F7-lookup and field-change events. The lookup
 * helpers narrow the item, unit and assist-attribute pickers; the field must already hold an item,
 * or an owner must be given, otherwise a KDBizException is thrown. The item-change helpers read
 * the chosen item and query its units and assist-attribute flag. They then fill those fields and
 * switch their editability, either at header level or for one entry row selected by index. The
 * precision helpers push a scale into the metadata of a decimal field, chosen by whether the
 * standard field holds "qty" or "amount".
 */
package kd.drp.dpm.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.itemcontrol.ItemSaleControlUtil;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.ItemUtil;

/**
 * 活动 表单工具类
 */
public class PromotionUiUtil {

    /**
     * The null check runs before any query, so a missing supply channel stops the lookup with a
     * message instead of opening an unfiltered list.
     */
    public static void addItemFilter(BeforeF7SelectEvent e, Object ownerid) {
        if (ownerid == null) {
            throw new KDBizException(ResManager.loadKDString("供货渠道不能为空", "PromotionUiUtil_0",
                "drp-dpm-common", new Object[0]));
        }
        F7Utils.addF7Filter(e, getItemF7Filter(ownerid));
    }

    /**
     * Limits the item picker to the ids that ItemSaleControlUtil reports as saleable for the owner
     * under its default filter.
     */
    private static QFilter getItemF7Filter(Object ownerid) {
        Set<Object> itemids = ItemSaleControlUtil.getAllCanSaleItemIdsByDefaultFilter(ownerid);
        return new QFilter("id", "in", itemids);
    }

    /**
     * Header-level handler for an item change; it returns without touching unit or attribute when
     * the item field is empty.
     */
    public static void itemChanged(IFormView view, String itemfield, String unitfield, String attrfield) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield);
        if (item == null) {
            return;
        }
        // 如果是组合商品，清空单位、辅助属性，并且设置为不可编辑
        if (item.getBoolean("iscombination")) {
            model.setValue(unitfield, null);
            model.setValue(attrfield, null);
            view.setEnable(Boolean.FALSE, new String[] {unitfield, attrfield});
        } else {
            // 根据 item 获取销售单位以及是否存在辅助属性
            QFilter fs = new QFilter("id", "=", item.getPkValue());
            // Starts false so that a missing item record falls through to the branch that clears
            // and disables the attribute field.
            boolean hasattr = false;
            DynamicObject iteminfo = ItemUtil.getInfoByQFilter(fs, "saleunit,hasattr");
            if (iteminfo != null) {
                Object unit = iteminfo.get("saleunit");
                if (unit != null) {
                    // The unit is written only when the item has a sales unit, so otherwise the
                    // previously chosen unit stays in the field.
                    model.setValue(unitfield, unit);
                }
                hasattr = iteminfo.getBoolean("hasattr");
            }
            // 单位栏位设置为可编辑
            view.setEnable(Boolean.TRUE, new String[] {unitfield});
            if (hasattr) {
                // 有辅助属性时，设置其辅助属性为默认辅助属性，并且设置为可编辑
                model.setValue(attrfield, ItemAttrUtil.getDefaultAttrId(item.getPkValue()));
                view.setEnable(Boolean.TRUE, new String[] {attrfield});
            } else {
                // 若无辅助属性，设置其值为空，并且设置为不可编辑
                model.setValue(attrfield, null);
                view.setEnable(Boolean.FALSE, new String[] {attrfield});
            }
        }
    }

    /**
     * Same steps as the header version, but every read, write and enable call targets entry row
     * index.
     */
    public static void itemChanged(IFormView view, String itemfield, String unitfield, String attrfield, int index) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield, index);
        if (item == null) {
            return;
        }
        // 如果是组合商品，清空单位、辅助属性，并且设置为不可编辑
        if (item.getBoolean("iscombination")) {
            model.setValue(unitfield, null, index);
            model.setValue(attrfield, null, index);
            view.setEnable(Boolean.FALSE, index, new String[] {unitfield, attrfield});
        } else {
            // 根据 item 获取销售单位以及是否存在辅助属性
            QFilter fs = new QFilter("id", "=", item.getPkValue());
            boolean hasattr = false;
            DynamicObject iteminfo = ItemUtil.getInfoByQFilter(fs, "saleunit,hasattr");
            if (iteminfo != null) {
                Object unit = iteminfo.get("saleunit");
                if (unit != null) {
                    model.setValue(unitfield, unit, index);
                }
                hasattr = iteminfo.getBoolean("hasattr");
            }
            // 单位栏位设置为可编辑
            view.setEnable(Boolean.TRUE, index, new String[] {unitfield});
            if (hasattr) {
                // 有辅助属性时，设置其辅助属性为默认辅助属性，并且设置为可编辑
                model.setValue(attrfield, ItemAttrUtil.getDefaultAttrId(item.getPkValue()), index);
                view.setEnable(Boolean.TRUE, index, new String[] {attrfield});
            } else {
                // 若无辅助属性，设置其值为空，并且设置为不可编辑
                model.setValue(attrfield, null, index);
                view.setEnable(Boolean.FALSE, index, new String[] {attrfield});
            }
        }
    }

    /**
     * Row-level variant that also fills a base-unit field from the item's baseunit.
     */
    public static void itemChanged(IFormView view, String itemfield, String baseunitfield, String unitfield,
        String attrfield, int index) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield, index);
        if (item == null) {
            return;
        }
        // 如果是组合商品，清空单位、辅助属性，并且设置为不可编辑
        if (item.getBoolean("iscombination")) {
            model.setValue(baseunitfield, null, index);
            model.setValue(unitfield, null, index);
            model.setValue(attrfield, null, index);
            // The base-unit field is cleared above but left out of this disable list, so its
            // editable state is not changed here.
            view.setEnable(Boolean.FALSE, index, new String[] {unitfield, attrfield});
        } else {
            // 根据 item 获取基本单位、销售单位以及是否存在辅助属性
            QFilter fs = new QFilter("id", "=", item.getPkValue());
            boolean hasattr = false;
            DynamicObject iteminfo = ItemUtil.getInfoByQFilter(fs, "baseunit,saleunit,hasattr");
            if (iteminfo != null) {
                Object unit = iteminfo.get("baseunit");
                if (unit != null) {
                    model.setValue(baseunitfield, unit, index);
                }
                unit = iteminfo.get("saleunit");
                if (unit != null) {
                    model.setValue(unitfield, unit, index);
                }
                hasattr = iteminfo.getBoolean("hasattr");
            }
            // 单位栏位设置为可编辑
            view.setEnable(Boolean.TRUE, index, new String[] {unitfield});
            if (hasattr) {
                // 有辅助属性时，设置其辅助属性为默认辅助属性，并且设置为可编辑
                model.setValue(attrfield, ItemAttrUtil.getDefaultAttrId(item.getPkValue()), index);
                view.setEnable(Boolean.TRUE, index, new String[] {attrfield});
            } else {
                // 若无辅助属性，设置其值为空，并且设置为不可编辑
                model.setValue(attrfield, null, index);
                view.setEnable(Boolean.FALSE, index, new String[] {attrfield});
            }
        }
    }

    /**
     * Returns false when no item matches the id; saleunit is fetched too, but only hasattr decides
     * the result.
     */
    public static boolean hasAssistAttr(Object itemId) {
        boolean hasattr = false;
        QFilter fs = new QFilter("id", "=", itemId);
        DynamicObject iteminfo = ItemUtil.getInfoByQFilter(fs, "saleunit,hasattr");
        if (iteminfo != null) {
            hasattr = iteminfo.getBoolean("hasattr");
        }
        return hasattr;
    }

    /**
     * Restricts the unit picker to the units ItemUtil.queryAllUnit returns for the selected item,
     * and requires an item to be chosen first.
     */
    public static void addUnitFilter(BeforeF7SelectEvent e, IFormView view, String itemfield) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择商品", "PromotionUiUtil_1",
                "drp-dpm-common", new Object[0]));
        }
        Set unitids = ItemUtil.queryAllUnit(item.getPkValue());
        F7Utils.addF7Filter(e, new QFilter("id", "in", unitids));
    }

    /**
     * Row-level form of the unit filter; it reads the item from entry row index.
     */
    public static void addUnitFilter(BeforeF7SelectEvent e, IFormView view, String itemfield, int index) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield, index);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择商品", "PromotionUiUtil_1",
                "drp-dpm-common", new Object[0]));
        }
        Set unitids = ItemUtil.queryAllUnit(item.getPkValue());
        F7Utils.addF7Filter(e, new QFilter("id", "in", unitids));
    }

    /**
     * 金额/数量切换时，影响单位/币别精度 面板相应字段精度
     *
     * @param view 前端视图
     * @param unitfield 单位字段
     * @param currencyfield 币别字段
     * @param standardfield 金额/数量切换字段
     * @param decimalfield 目标精度字段
     */
    public static void standardChanged(IFormView view, String unitfield, String currencyfield, String standardfield,
        String decimalfield) {
        IDataModel model = view.getModel();
        // The standard value must not be null, because toString is called on it directly. Values
        // other than "qty" and "amount" leave the precision unchanged.
        String standard = model.getValue(standardfield).toString();
        if (standard.equals("qty")) {
            unitChanged(view, unitfield, decimalfield);
        }
        if (standard.equals("amount")) {
            currencyChanged(view, currencyfield, decimalfield);
        }
    }

    /**
     * 变更 目标单位精度
     *
     * @param view 前端视图
     * @param unitfield 单位字段
     * @param decimalfield 目标精度字段
     */
    public static void unitChanged(IFormView view, String unitfield, String decimalfield) {
        // Builds the nested map {"item": {"sc": scale}} that updateControlMetadata applies to the
        // decimal field. A unit with precision 3 gives {"item": {"sc": 3}}, and an empty unit
        // field gives scale 0.
        IDataModel model = view.getModel();
        DynamicObject unit = (DynamicObject)model.getValue(unitfield);
        Map<String, Object> sc = new HashMap(1);
        Map<String, Object> item = new HashMap();
        if (unit == null) {
            sc.put("sc", 0);
        } else {
            sc.put("sc", unit.getInt("precision"));
        }
        item.put("item", sc);
        view.updateControlMetadata(decimalfield, item);
    }

    public static void unitChangedWithStandard(IFormView view, String unitfield, String decimalfield,
        String standardfield) {
        // Only "amount" skips the update; "qty" or any other value applies the unit precision.
        String standard = view.getModel().getValue(standardfield).toString();
        if (standard.equals("amount")) {
            return;
        }
        unitChanged(view, unitfield, decimalfield);
    }

    /**
     * 变更 目标币别精度
     *
     * @param view 前端视图
     * @param currencyfield 币别字段
     * @param decimalfield 目标精度字段
     */
    public static void currencyChanged(IFormView view, String currencyfield, String decimalfield) {
        // The scale is a fixed 2 whatever currency is selected, sent as {"item": {"sc": 2}}.
        view.getModel();
        Map<String, Object> sc = new HashMap(1);
        Map<String, Object> item = new HashMap();

        sc.put("sc", 2);
        item.put("item", sc);
        view.updateControlMetadata(decimalfield, item);
    }

    public static void unitChanged(IFormView view, String unitfield, String decimalfield, int index) {}

    /**
     * 添加辅助属性F7过滤条件
     *
     * @param e 控件事件
     * @param view 前端视图
     * @param itemfield 商品字段
     */
    public static void addAttrFilter(BeforeF7SelectEvent e, IFormView view, String itemfield) {
        // Header-level attribute filter; an item must be selected first.
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择商品", "PromotionUiUtil_1",
                "drp-dpm-common", new Object[0]));
        }
        // The filter "1 = 2" never matches, so for an item without assist attributes the picker
        // opens empty.
        if (ItemAttrUtil.hasAssistAttr(item.getPkValue())) {
            F7Utils.addF7Filter(e, ItemAttrUtil.getAttrFilter(item.getPkValue()));
        } else {
            // 无辅助属性时，过滤掉全部数据
            F7Utils.addF7Filter(e, new QFilter("1", "=", 2));
        }
    }

    /**
     * 添加辅助属性F7过滤条件
     *
     * @param e 控件事件
     * @param view 前端视图
     * @param itemfield 商品字段
     * @param index 行号
     */
    public static void addAttrFilter(BeforeF7SelectEvent e, IFormView view, String itemfield, int index) {
        // Unlike the header version, the row version applies ItemAttrUtil's attribute filter
        // without first checking whether the item has assist attributes.
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject)model.getValue(itemfield, index);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择商品", "PromotionUiUtil_1",
                "drp-dpm-common", new Object[0]));
        }
        F7Utils.addF7Filter(e, ItemAttrUtil.getAttrFilter(item.getPkValue()));
    }
}
