// Runner: does the platform's part on this machine for a form's view: controls by key, recorded view state, messages and shown forms.
package kd.bos.runner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

/**
 * Stands in for a form's view by keeping its state in memory: visibility and enablement go into
 * maps keyed by control key (or key[row] for one row), while messages, shown forms, title changes
 * and closing are appended as text lines that takeRecords hands out and clears, and a confirm
 * keeps its listener in pendingConfirm. getControl builds each control once per key and caches it,
 * picking the class from the list map, then the model's entries and fields, then patterns in the
 * key. A parent view made on demand writes its lines into this view prefixed with "parent ", and
 * close passes the data last given to returnDataToParent to the runtime.
 */
public class FormView implements IListView {
    private final FormRuntime runtime;
    private final FormShowParameter showParameter;
    private final Map<String, String> lists;
    private IDataModel model;
    private IFormView parentView;
    private final Map<String, String> cache = new LinkedHashMap<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    final List<String> records = new ArrayList<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enable = new LinkedHashMap<>();
    final List<FormShowParameter> shownForms = new ArrayList<>();
    ConfirmCallBackListener pendingConfirm;
    String title;
    boolean closed;
    private Object returned;

    FormView(FormRuntime runtime, FormShowParameter showParameter, Map<String, String> lists) {
        this.runtime = runtime;
        this.showParameter = showParameter;
        this.lists = lists;
    }

    void setModel(IDataModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public boolean isClosed() {
        return closed;
    }

    /** New lines recorded since the last call. */
    public List<String> takeRecords() {
        List<String> lines = new ArrayList<>(records);
        records.clear();
        return lines;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = makeControl(key);
            control.setKey(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** Decides a control's class from metadata (fields, entries, lists) or else from its key. */
    private Control makeControl(String key) {
        if (lists.containsKey(key)) {
            BillList list = new BillList();
            list.setEntityName(lists.get(key));
            return list;
        }
        AbstractFormDataModel m = (AbstractFormDataModel) model;
        if (m != null && m.getDataEntityType() != null) {
            if (m.isEntry(key)) {
                return m.isTree(key) ? new TreeEntryGrid() : new EntryGrid();
            }
            IDataEntityProperty prop = m.property(key);
            if (prop != null) {
                String type = AbstractFormDataModel.fieldType(prop);
                if (type.startsWith("basedata:") || type.startsWith("mulbasedata:")) {
                    return new BasedataEdit();
                }
                return "combo".equals(type) ? new ComboEdit() : new FieldEdit();
            }
        }
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        if (key.contains("chart")) {
            return new Chart();
        }
        if (key.contains("filtergrid")) {
            return new FilterGrid();
        }
        if (key.startsWith("tab") && key.endsWith("ap")) {
            Tab tab = new Tab();
            for (IDataEntityProperty prop : m == null ? new ArrayList<IDataEntityProperty>() : m.getDataEntityType().getProperties()) {
                if (((DynamicProperty) prop).isEntry()) {
                    tab.activeTab("tab" + prop.getName());
                    break;
                }
            }
            return tab;
        }
        if (key.startsWith("tab")) {
            return new TabPage();
        }
        if (key.startsWith("bt") || key.endsWith("_btn")) {
            return new Button();
        }
        return new Control();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null) {
            parentView = new FormView(null, new FormShowParameter(), new LinkedHashMap<>()) {
                @Override
                void record(String line) {
                    FormView.this.record("parent " + line);
                }
            };
        }
        return parentView;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    void record(String line) {
        records.add(line);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "[" + row + "]", value);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        record("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + msg);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("show form " + FormRuntime.describe(parameter));
    }

    @Override
    public void close() {
        closed = true;
        record("close");
        if (runtime != null) {
            runtime.closed(returned);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returned = data;
        record("return to parent: " + FormRuntime.text(data));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return runtime.doOperation(operateKey);
    }

    /**
     * The three updateView bodies are empty in this stub, unlike the platform, where updateView
     * sends the model's current values to the client page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = String.valueOf(title);
        record("title: " + this.title);
    }

    private BillList billList() {
        return controls.containsKey("billlistap") || lists.containsKey("billlistap")
                || showParameter instanceof ListShowParameter ? (BillList) getControl("billlistap") : null;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = billList();
        return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
    }

    @Override
    public void refresh() {
        BillList list = billList();
        if (list != null) {
            list.refresh();
        }
    }
}
