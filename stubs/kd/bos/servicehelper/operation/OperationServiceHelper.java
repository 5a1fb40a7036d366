// Stand-in for the kd.bos platform: runs save, submit and audit on stored records.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs a named operation on a batch of records. Supported keys:
 * <ul>
 * <li>{@code save}: stores the records;</li>
 * <li>{@code submit}: moves records from status "A" to "B";</li>
 * <li>{@code audit}: moves records from status "B" to "C".</li>
 * </ul>
 * Records are given as DynamicObjects or as pks. Each record that cannot be processed gets its own
 * {@link ValidateResult} and is left out of the success pks; the others still go through.
 */
public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Runs an operation.
     *
     * @param operationKey "save", "submit" or "audit"
     * @param entity the entity the records belong to
     * @param objs DynamicObjects or pks
     * @param option operation options (not used by the stand-in)
     * @throws KDBizException for any other operation key
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] objs,
        OperateOption option) {
        if (operationKey == null) {
            throw new KDBizException("No operation given for " + entity);
        }
        Object[] items = objs == null ? new Object[0] : objs;
        switch (operationKey) {
            case "save":
                return save(entity, items);
            case "submit":
                return changeStatus(operationKey, entity, items, "A", "B");
            case "audit":
                return changeStatus(operationKey, entity, items, "B", "C");
            default:
                throw new KDBizException("Unknown operation '" + operationKey + "' on " + entity);
        }
    }

    private static OperationResult save(String entity, Object[] items) {
        List<DynamicObject> toSave = new ArrayList<>();
        List<ValidateResult> errors = new ArrayList<>();
        for (Object item : items) {
            DynamicObject obj;
            if (item instanceof DynamicObject) {
                obj = (DynamicObject) item;
            } else {
                obj = item == null ? null : BusinessDataServiceHelper.loadSingle(item, entity);
            }
            if (obj == null) {
                errors.add(error(item, "no " + entity + " record with this pk"));
            } else {
                toSave.add(obj);
            }
        }
        List<Object> successPkIds = new ArrayList<>();
        if (!toSave.isEmpty()) {
            for (DynamicObject saved : SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]))) {
                successPkIds.add(saved.getPkValue());
            }
        }
        return result("save", entity, successPkIds, errors);
    }

    private static OperationResult changeStatus(String operationKey, String entity, Object[] items,
        String fromStatus, String toStatus) {
        List<DynamicObject> toSave = new ArrayList<>();
        List<Object> successPkIds = new ArrayList<>();
        List<ValidateResult> errors = new ArrayList<>();
        for (Object item : items) {
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            DynamicObject obj = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
            if (obj == null) {
                errors.add(error(pk, "no " + entity + " record with this pk"));
                continue;
            }
            String status = obj.getString("status");
            if (!fromStatus.equals(status)) {
                errors.add(error(pk, "status is '" + status + "', " + operationKey + " needs '" + fromStatus + "'"));
                continue;
            }
            obj.set("status", toStatus);
            toSave.add(obj);
            successPkIds.add(obj.getPkValue());
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        return result(operationKey, entity, successPkIds, errors);
    }

    private static ValidateResult error(Object pk, String problem) {
        return new ValidateResult(List.of(new OperateErrorInfo("pk " + pk + ": " + problem)));
    }

    private static OperationResult result(String operationKey, String entity, List<Object> successPkIds,
        List<ValidateResult> errors) {
        String message = String.format("%s %s: %d succeeded, %d failed", operationKey, entity,
            successPkIds.size(), errors.size());
        return new OperationResult(successPkIds, new ValidateResultCollection(errors), message);
    }
}
