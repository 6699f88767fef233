// Stand-in for the treasury base library's view input helper: quiet value writes and must-input marks/checks.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Writes values without the data-changed flag or without property-change events, and marks/checks
 * must-input fields.
 */
public class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    /**
     * Sets the value (change events fire) and then puts the model's data-changed flag back as it was.
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, Map<String, Object> values) {
        boolean changed = model.getDataChanged();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
        model.setDataChanged(changed);
    }

    /**
     * Sets the value between beginInit/endInit, so no property-change event fires, then redraws the field.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setValWithoutPropChgEvt(view, model, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Empties the header fields without property-change events.
     */
    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String... keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    /**
     * Marks (or unmarks) the fields' editors as must-input on the view.
     */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(mustInput);
            }
        }
    }

    /**
     * True when every field holds a value. Otherwise, unless silent, shows a tip naming the empty
     * fields by their captions, and returns false.
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean silent, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(caption(model, key));
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        if (!silent) {
            view.showTipNotification(String.format("请填写%s。", String.join("、", empty)));
        }
        return false;
    }

    private static String caption(IDataModel model, String key) {
        IDataEntityProperty property = model.getDataEntityType().getProperties().get(key);
        if (property != null && property.getDisplayName() != null) {
            String name = property.getDisplayName().toString();
            if (name != null && !name.isEmpty()) {
                return "“" + name + "”";
            }
        }
        return "“" + key + "”";
    }
}
