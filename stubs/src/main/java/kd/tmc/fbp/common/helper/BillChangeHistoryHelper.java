// Stand-in for the treasury base library's bill change history helper: reads bill versions from a history table.
package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * A history row keeps one version of a bill:
 * billentity, billid, version, applyid, applybillno and billinfo, the bill as it was: one data-file
 * record (a JSON object or its text) or Base64 of a serialized data entity.
 */
public class BillChangeHistoryHelper {

    private BillChangeHistoryHelper() {
    }

    /**
     * The history row with this id, or null.
     */
    public static DynamicObject getChangeHistoryById(Long historyId, String historyEntity) {
        if (historyId == null) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle(historyId, historyEntity);
    }

    /**
     * The bill as it was at the history row's version; null when the row holds none.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        if (history == null) {
            return null;
        }
        Object billInfo = history.get("billinfo");
        String entity = history.getString("billentity");
        if (billInfo instanceof Map) {
            return DataStore.get().toObject(entity, (Map<String, Object>) billInfo);
        }
        String text = billInfo == null ? "" : String.valueOf(billInfo).trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.startsWith("{")) {
            try {
                Map<String, Object> record = new ObjectMapper().readValue(text, new TypeReference<Map<String, Object>>() {
                });
                return DataStore.get().toObject(entity, record);
            } catch (IOException e) {
                throw new IllegalStateException("Bad billinfo of history " + history.getPkValue(), e);
            }
        }
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(text);
    }

    /**
     * Left: whether the bill has a later version than this row. Right: the bill at that next version
     * (the row of the same bill with the smallest larger version), or null when this is the latest.
     */
    public static Pair<Boolean, DynamicObject> getNextChangeHistory(DynamicObject history, String historyEntity) {
        if (history == null) {
            return Pair.of(Boolean.FALSE, null);
        }
        QFilter filter = new QFilter("billentity", "=", history.getString("billentity"))
                .and(new QFilter("billid", "=", history.getLong("billid")))
                .and(new QFilter("version", ">", history.getInt("version")));
        DynamicObject next = null;
        for (DynamicObject row : TmcDataServiceHelper.load(historyEntity, null, new QFilter[]{filter})) {
            if (next == null || row.getInt("version") < next.getInt("version")) {
                next = row;
            }
        }
        if (next == null) {
            return Pair.of(Boolean.FALSE, null);
        }
        return Pair.of(Boolean.TRUE, deserializeBillInfo(next));
    }
}
