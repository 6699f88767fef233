// Stand-in for the treasury base library's view-less operation helper: runs save/submit/audit/delete on the store.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.entity.FormMetadata;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Runs an operation on stored objects by the kind the entity's metadata gives the operation key
 * (save, submit, audit, unsubmit, unaudit, delete, donothing) and throws when it fails.
 */
public class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    /**
     * Runs the operation on each element, given as a data entity or as a primary key of the entity.
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] pksOrObjects,
            OperateOption option) {
        String kind = operationKind(operateKey, entityName);
        OperationResult result = new OperationResult();
        for (Object element : pksOrObjects) {
            DynamicObject obj = element instanceof DynamicObject ? (DynamicObject) element
                    : TmcDataServiceHelper.loadSingle(element, entityName);
            if (obj == null) {
                throw new KDBizException(String.format("%s: %s[%s] does not exist.", operateKey, entityName, element));
            }
            // This stub only writes the bill status and saves. Unlike the platform's operation
            // service, it runs no operation validators or plugins, so a bill that would fail them
            // still passes here. A missing object throws instead of going into the result, so the
            // success flag set below is never false.
            switch (kind) {
                case "save":
                    DataStore.get().save(obj);
                    break;
                case "submit":
                    setStatusAndSave(obj, BillStatusEnum.SUBMIT.getValue());
                    break;
                case "audit":
                    setStatusAndSave(obj, BillStatusEnum.AUDIT.getValue());
                    break;
                case "unsubmit":
                case "unaudit":
                    setStatusAndSave(obj, BillStatusEnum.SAVE.getValue());
                    break;
                case "delete":
                    DataStore.get().delete(entityName, obj.getPkValue());
                    break;
                case "donothing":
                case "refresh":
                    break;
                default:
                    throw new KDBizException(String.format("%s: operation unknown for %s.", operateKey, entityName));
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    private static String operationKind(String operateKey, String entityName) {
        FormMetadata meta = FormMetadata.get(entityName);
        if (meta != null && meta.getOperations() != null) {
            Map<String, String> operations = meta.getOperations();
            String kind = operations.get(operateKey);
            if (kind != null) {
                int colon = kind.indexOf(':');
                return colon < 0 ? kind : kind.substring(0, colon);
            }
        }
        return operateKey;
    }

    private static void setStatusAndSave(DynamicObject obj, String status) {
        String statusField = obj.getDataEntityType().getProperties().containsKey("billstatus") ? "billstatus" : "status";
        obj.set(statusField, status);
        DataStore.get().save(obj);
    }
}
