// Runner: does the platform's part on this machine for one open form: loads its plug-ins, fires their events, runs operations and user actions.
package kd.bos.runner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.DataStore;
import kd.bos.entity.EntryType;
import kd.bos.entity.FormMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class FormRuntime {
    private final FormMetadata meta;
    private final FormView view;
    private final Model model = new Model();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private FormRuntime parent;
    private String f7Field;
    private int f7Row;
    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
    private List<IListColumn> listColumns = new ArrayList<>();
    private List<FilterColumn> filterColumns = new ArrayList<>();

    /** The form's data model; plug-in events go to this runtime's plug-ins. */
    private class Model extends AbstractFormDataModel {
        @Override
        protected void firePropertyChanged(PropertyChangedArgs e) {
            for (AbstractFormPlugin p : plugins) {
                p.propertyChanged(e);
            }
        }

        @Override
        protected void fireAfterAddRow(AfterAddRowEventArgs e) {
            for (AbstractFormPlugin p : plugins) {
                p.afterAddRow(e);
            }
        }

        @Override
        protected void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
            for (AbstractFormPlugin p : plugins) {
                p.beforeDeleteRow(e);
            }
        }

        @Override
        protected void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
            for (AbstractFormPlugin p : plugins) {
                p.afterDeleteRow(e);
            }
        }
    }

    private FormRuntime(FormMetadata meta, FormShowParameter sp) {
        this.meta = meta;
        Map<String, String> lists = new LinkedHashMap<>(meta.getLists());
        if ("list".equals(meta.getKind())) {
            lists.put("billlistap", meta.getEntityName());
        }
        this.view = new FormView(this, sp, lists);
    }

    /** Opens a form as the platform does: pk null opens a new data entity. */
    public static FormRuntime open(String formId, Map<String, Object> customParams, Object pk) {
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        FormShowParameter sp;
        switch (meta.getKind()) {
            case "list":
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(meta.getBillFormId());
                lsp.setLookUp(meta.isLookup() || "true".equals(String.valueOf(customParams.get("lookup"))));
                sp = lsp;
                break;
            case "bill":
                sp = new BillShowParameter();
                break;
            case "base":
                sp = new BaseShowParameter();
                break;
            default:
                sp = new FormShowParameter();
        }
        if (sp instanceof BillShowParameter) {
            ((BillShowParameter) sp).setPkId(pk);
        }
        sp.setFormId(formId);
        sp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        sp.getCustomParams().putAll(customParams);
        sp.setAppId(customParams.containsKey("appId") ? String.valueOf(customParams.get("appId")) : null);
        if (customParams.containsKey("parentFormId")) {
            sp.setParentFormId(String.valueOf(customParams.get("parentFormId")));
        }
        return open(sp, pk);
    }

    /** Opens a form for a show parameter (its form id names the metadata). */
    public static FormRuntime open(FormShowParameter sp, Object pk) {
        FormMetadata meta = FormMetadata.get(sp.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + sp.getFormId());
        }
        FormRuntime rt = new FormRuntime(meta, sp);
        rt.start(pk);
        return rt;
    }

    /**
     * Opens a form this form showed (default: the last one) as its child: the child's parent view is this view, and
     * its returnDataToParent + close reach this form's closedCallBack. An F7 list (bos_listf7, lookup) opens the lookup
     * list of its bill, metadata key "<bill>_f7" (else "<bill>_list"); a plain list opens "<bill>_list".
     */
    public FormRuntime openShown(int index) {
        FormShowParameter sp = view.shownForms.get(index < 0 ? view.shownForms.size() - 1 : index);
        String key = sp.getFormId();
        if (FormMetadata.get(key) == null && sp instanceof ListShowParameter) {
            String bill = ((ListShowParameter) sp).getBillFormId();
            boolean f7 = ((ListShowParameter) sp).isLookUp() || FormMetadata.get(bill + "_list") == null;
            FormMetadata f7Meta = FormMetadata.get(bill + "_f7");
            f7 = f7 && f7Meta != null && (f7Meta.getF7Param() == null || sp.getCustomParam(f7Meta.getF7Param()) != null);
            key = f7 ? bill + "_f7" : bill + "_list";
        }
        FormMetadata childMeta = FormMetadata.get(key);
        if (childMeta == null) {
            throw new IllegalArgumentException("no metadata for shown form " + sp.getFormId());
        }
        if (sp.getParentFormId() == null) {
            sp.setParentFormId(meta.getKey());
        }
        FormRuntime child = new FormRuntime(childMeta, sp);
        child.parent = this;
        child.view.setParentView(view);
        child.start(sp instanceof BillShowParameter ? ((BillShowParameter) sp).getPkId() : null);
        return child;
    }

    /** Called when the view closes: a child hands its returned data to the parent's close callback. */
    void closed(Object returned) {
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.returnData(callBack.getActionId(), returned);
        }
    }

    public FormRuntime getParent() {
        return parent;
    }

    private void start(Object pk) {
        view.setModel(model);
        if ("no".equals(String.valueOf(view.getFormShowParameter().getCustomParams().get("isshowtoolbarap")))) {
            view.setVisible(Boolean.FALSE, "toolbarap"); // the shower asked for the form without its toolbar
        }
        for (String name : meta.getPlugins()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(view);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + name, e);
            }
        }
        DynamicObject data = pk == null || "list".equals(meta.getKind()) ? null : load(pk);
        if (pk != null && data == null) {
            view.record("tip: no " + meta.getEntityName() + " with pk " + pk + "; a new one is opened");
        }
        if (data == null && "list".equals(meta.getKind())) {
            data = new DynamicObject(meta.getFormEntityType());
            DataStore.applyDefaults(data);
            model.setDataEntity(data);
            data = null;
        } else {
            model.setDataEntity(data != null ? data : DataStore.get().newObject(meta.getKey()));
            for (String entry : data != null ? new ArrayList<String>() : meta.getEntityType().getAllEntities().keySet()) {
                for (int i = meta.getEntryRows(entry); i > 0; i--) {
                    model.getDataEntity().getDynamicObjectCollection(entry).addNew();
                }
            }
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if ("list".equals(meta.getKind())) {
            initList();
        }
        for (AbstractFormPlugin p : plugins) {
            if (data != null) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        }
        if (data == null) {
            // the new data with the plug-ins' defaults is the bill's starting state, not a change
            model.setDataChanged(false);
        }
        bind();
        for (Control c : new ArrayList<>(view.controls.values())) {
            if (c instanceof BillList && !"list".equals(meta.getKind())) {
                ((BillList) c).refreshData();
            }
        }
    }

    private DynamicObject load(Object pk) {
        Object id = pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
        DynamicObject stored = DataStore.get().find(meta.getEntityName(), id);
        return stored == null ? null : stored.copy();
    }

    private void bind() {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    /** Filter container, columns, setFilter (on the metadata's preset filters and the shower's) and data provider events of a list form, then its rows. */
    private void initList() {
        ListShowParameter sp = (ListShowParameter) view.getFormShowParameter();
        FormMetadata listed = FormMetadata.get(meta.getBillFormId() != null ? meta.getBillFormId() : meta.getEntityName());
        MainEntityType type = listed != null ? listed.getEntityType() : meta.getEntityType();
        filterColumns = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (AbstractFormDataModel.fieldType(prop).startsWith("basedata:")) {
                CommonFilterColumn column = new CommonFilterColumn(prop.getName() + ".name");
                if ("bos_org".equals(((DynamicProperty) prop).getBaseEntityId()) && "org".equals(prop.getName())) {
                    column.setDefaultValue(String.valueOf(RequestContext.get().getOrgId()));
                }
                filterColumns.add(column);
            }
        }
        BillList list = view.getControl("billlistap");
        FilterContainerInitArgs init = new FilterContainerInitArgs(list, filterColumns);
        listColumns = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!((DynamicProperty) prop).isEntry()) {
                listColumns.add(new ListColumn(prop.getName()));
            }
        }
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(list, listColumns);
        List<QFilter> filters = meta.getFilters();
        filters.addAll(sp.getListFilterParameter().all());
        if (!sp.getLinkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", sp.getLinkQueryPkIds()));
        }
        SetFilterEvent setFilter = new SetFilterEvent(list, filters);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(list);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(columns);
        }
        listColumns = columns.getListColumns();
        List<String> listFields = new ArrayList<>();
        for (IListColumn column : listColumns) {
            listFields.add(column.getListFieldKey());
        }
        list.setListFields(listFields);
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(setFilter);
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(providerArgs);
        }
        list.setBaseFilters(setFilter.getQFilters());
        if (providerArgs.getListDataProvider() != null) {
            list.setListDataProvider(providerArgs.getListDataProvider());
        }
        list.refreshData();
    }

    public FormView getView() {
        return view;
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    public FormMetadata getMetadata() {
        return meta;
    }

    /** New lines the view recorded since the last call. */
    public List<String> takeRecords() {
        return view.takeRecords();
    }

    // ---------- user actions ----------

    /** The user types a value into a field (row -1: the entry's current row). */
    public void setValue(String field, Object value, int row) {
        String entry = model.entryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        int at = entry == null ? 0 : model.getEntryCurrentRowIndex(entry);
        BeforeFieldPostBackEvent post = new BeforeFieldPostBackEvent(view.getControl(field), value, at);
        for (AbstractFormPlugin p : plugins) {
            p.beforeFieldPostBack(post);
        }
        if (!post.isCancel()) {
            model.setValue(field, value, at);
        }
    }

    public void click(String key) {
        Control control = view.getControl(key);
        EventObject e = new EventObject(control);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        if (listeners.isEmpty()) {
            listeners.addAll(plugins);
        }
        for (ClickListener l : listeners) {
            l.click(e);
        }
    }

    /** A toolbar item click; when the item is also an operation of the form, the operation runs. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control toolbar = view.getControl(toolbarKey == null ? "tbmain" : toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        for (AbstractFormPlugin p : plugins) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey);
        for (AbstractFormPlugin p : plugins) {
            p.itemClick(click);
        }
        if (meta.getOperations().containsKey(itemKey)) {
            doOperation(itemKey);
        }
    }

    /** beforeDoOperation (cancellable), the operation by its kind, then afterDoOperation. */
    public OperationResult doOperation(String opKey) {
        String kind = meta.getOperations().getOrDefault(opKey, "donothing");
        AbstractOperate op = new AbstractOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage("cancelled");
            view.record("op " + opKey + ": cancelled");
            return result;
        }
        try {
            option = op.getOption();
            execute(kind, result);
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(ex.toString());
        }
        view.record("op " + opKey + " (" + kind + "): " + (result.isSuccess() ? "ok" : "failed " + result.getMessage())
                + (op.getOption().getVariables().isEmpty() ? "" : " option " + op.getOption().getVariables()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private void execute(String kind, OperationResult result) {
        String[] parts = kind.split(":", 2);
        String entry = parts.length > 1 ? parts[1] : null;
        boolean isList = "list".equals(meta.getKind());
        switch (parts[0]) {
            case "save":
                // Save and the status operations below only write through DataStore and add the pk
                // to the result. On the platform, save, submit and audit also run the operation's
                // validators, such as the must-input checks, and its operation plug-ins; this
                // runtime calls neither.
                save(model.getDataEntity(), result);
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "unsubmit":
                String status = "submit".equals(parts[0]) ? "B" : "audit".equals(parts[0]) ? "C" : "A";
                if (isList) {
                    for (ListSelectedRow row : view.getSelectedRows()) {
                        DynamicObject obj = DataStore.get().find(meta.getEntityName(), row.getPrimaryKeyValue());
                        if (obj != null) {
                            obj = obj.copy();
                            setStatus(obj, status);
                            save(obj, result);
                        }
                    }
                    view.refresh();
                } else {
                    setStatus(model.getDataEntity(), status);
                    save(model.getDataEntity(), result);
                }
                break;
            case "delete":
                if (isList) {
                    for (ListSelectedRow row : view.getSelectedRows()) {
                        if (referenced(row.getPrimaryKeyValue(), result)) {
                            continue;
                        }
                        DataStore.get().delete(meta.getEntityName(), row.getPrimaryKeyValue());
                        result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                    }
                    view.getSelectedRows().clear();
                    view.refresh();
                } else {
                    Object pk = model.getDataEntity().getPkValue();
                    if (referenced(pk, result)) {
                        break;
                    }
                    DataStore.get().delete(meta.getEntityName(), pk);
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "refresh":
                if (isList) {
                    view.refresh();
                } else {
                    Object pk = model.getDataEntity().getPkValue();
                    DynamicObject data = isEmptyPk(pk) ? null : load(pk);
                    if (data != null) {
                        model.setDataEntity(data);
                        model.setDataChanged(false);
                        EventObject e = new EventObject(view);
                        for (AbstractFormPlugin p : plugins) {
                            p.afterLoadData(e);
                        }
                        bind();
                    }
                }
                break;
            case "newentry":
                select(entry, model.createNewEntryRow(entry));
                break;
            case "insertentry":
                select(entry, model.insertEntryRow(entry, selectedRow(entry)));
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[]{model.getEntryCurrentRowIndex(entry)};
                }
                model.deleteEntryRows(entry, rows);
                grid.selectRows();
                break;
            case "copyentry":
                int from = selectedRow(entry);
                DynamicObject src = model.getEntryRowEntity(entry, from);
                if (src != null) {
                    // the copy is filled before afterAddRow fires, as the platform hands the copied row to it
                    model.beginInit();
                    int to = model.insertEntryRow(entry, from + 1);
                    for (IDataEntityProperty prop : model.getDataEntityType().getAllEntities().get(entry).getProperties()) {
                        String name = prop.getName();
                        if (!"id".equals(name) && !"seq".equals(name) && !((DynamicProperty) prop).isEntry()) {
                            model.getEntryRowEntity(entry, to).set(name, src.get(name));
                        }
                    }
                    model.endInit();
                    model.setDataChanged(true);
                    for (AbstractFormPlugin p : plugins) {
                        p.afterAddRow(new AfterAddRowEventArgs(model.entryProp(entry),
                                new RowDataEntity[]{new RowDataEntity(to, model.getEntryRowEntity(entry, to))}));
                    }
                    select(entry, to);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delete's reference check: stored data of another entity (or another row) whose basedata field
     * names this pk stops the delete, unless the operation option's "ignorerefentityids" lists that entity.
     */
    private boolean referenced(Object pk, OperationResult result) {
        String entity = meta.getEntityName();
        List<String> ignored = java.util.Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(","));
        for (String other : DataStore.get().snapshot().keySet()) {
            MainEntityType type = FormMetadata.findEntityType(other);
            if (ignored.contains(other) || type == null) {
                continue;
            }
            List<String> paths = new ArrayList<>();
            refPaths(type, "", entity, paths);
            for (DynamicObject obj : DataStore.get().rows(other)) {
                boolean self = other.equals(entity) && String.valueOf(obj.getPkValue()).equals(String.valueOf(pk));
                for (String path : paths) {
                    if (!self && new QFilter(path, "=", pk).test(obj)) {
                        result.setSuccess(false);
                        result.setMessage("referenced by " + other + " " + obj.getPkValue());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void refPaths(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String prefix, String entity, List<String> paths) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                refPaths(dp.getItemType(), prefix + dp.getName() + ".", entity, paths);
            } else if (dp.isBasedata() || dp.isMulBasedata()) {
                FormMetadata base = FormMetadata.get(dp.getBaseEntityId());
                if (entity.equals(base == null ? dp.getBaseEntityId() : base.getEntityName())) {
                    paths.add(prefix + dp.getName());
                }
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0);
    }

    private void setStatus(DynamicObject obj, String status) {
        obj.set(obj.containsProperty("billstatus") ? "billstatus" : "status", status);
    }

    private void save(DynamicObject obj, OperationResult result) {
        DataStore.get().save(obj);
        result.getSuccessPkIds().add(obj.getPkValue());
        if (obj == model.getDataEntity()) {
            model.setDataChanged(false);
        }
    }

    private int selectedRow(String entry) {
        EntryGrid grid = view.getControl(entry);
        int[] rows = grid.getSelectRows();
        return rows.length > 0 ? rows[0] : model.getEntryCurrentRowIndex(entry);
    }

    private void select(String entry, int row) {
        ((EntryGrid) view.getControl(entry)).selectRows(row);
        model.setEntryCurrentRowIndex(entry, row);
    }

    /** The user presses F7 on a basedata field: fires beforeF7Select and records the list it would show. */
    public ListShowParameter f7(String field, int row) {
        IDataEntityProperty prop = model.property(field);
        String entry = model.entryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        int at = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        BasedataEdit edit = view.getControl(field);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(((DynamicProperty) prop).getBaseEntityId());
        sp.setLookUp(true);
        sp.setMultiSelect(AbstractFormDataModel.fieldType(prop).startsWith("mulbasedata:"));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, at, sp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            view.record("f7 " + field + ": cancelled");
            return sp;
        }
        f7Field = field;
        f7Row = at;
        ListDataProvider provider = new ListDataProvider();
        List<QFilter> listFilters = new ArrayList<>(sp.getListFilterParameter().all());
        if ("bos_org".equals(((DynamicProperty) prop).getBaseEntityId())) {
            // the org list keeps the orgs of the function asked for (orgFuncId, in bos_org.orgfuncs) and of the range given
            if (sp.getCustomParam("orgFuncId") != null) {
                listFilters.add(new QFilter("orgfuncs", "like", "%" + sp.getCustomParam("orgFuncId") + "%"));
            }
            if (sp.getCustomParam("range") instanceof Collection) {
                listFilters.add(new QFilter("id", "in", sp.getCustomParam("range")));
            }
        }
        provider.setListSource(((DynamicProperty) prop).getBaseEntityId(), listFilters);
        StringJoiner rows = new StringJoiner(", ");
        for (DynamicObject obj : provider.getData(0, Integer.MAX_VALUE)) {
            rows.add(text(obj));
        }
        // No list is opened here. The parameter is only added to shownForms and recorded, so
        // openShown must run the lookup list before its returnData can fill the field; on the
        // platform, pressing F7 shows that list to the user straight away.
        view.shownForms.add(sp);
        view.record("f7 " + field + ": " + describe(sp) + " rows=[" + rows + "]");
        return sp;
    }

    /** The user opens the detail of a basedata field's value: the field's view-detail listeners, then (unless cancelled) the record's own form, read-only. */
    public void viewDetail(String field, int row) {
        String entry = model.entryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        Object value = entry == null ? model.getValue(field) : model.getValue(field, model.getEntryCurrentRowIndex(entry));
        if (!(value instanceof DynamicObject)) {
            view.record("view " + field + ": empty");
            return;
        }
        BasedataEdit edit = view.getControl(field);
        kd.bos.form.field.events.BeforeF7ViewDetailEvent evt = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(edit, ((DynamicObject) value).getPkValue());
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l : new ArrayList<>(edit.getBeforeF7ViewDetailListeners())) {
            l.accept(evt);
        }
        if (!evt.isCancel()) {
            BillShowParameter sp = new BillShowParameter();
            sp.setFormId(((DynamicProperty) model.property(field)).getBaseEntityId());
            sp.setPkId(evt.getPkId());
            sp.setStatus(OperationStatus.VIEW);
            view.showForm(sp);
        }
    }

    /** A shown form returns: an F7 fills its field; otherwise closedCallBack on the plug-in that asked. */
    public void returnData(String actionId, Object data) {
        String entity = null;
        if (f7Field != null && f7Field.equals(actionId)) {
            entity = ((DynamicProperty) model.property(f7Field)).getBaseEntityId();
        }
        for (FormShowParameter sp : view.shownForms) {
            if (sp instanceof ListShowParameter && sp.getCloseCallBack() != null && actionId.equals(sp.getCloseCallBack().getActionId())) {
                entity = ((ListShowParameter) sp).getBillFormId();
            }
        }
        if (entity != null && data instanceof ListSelectedRowCollection) {
            FormMetadata listed = FormMetadata.get(entity);
            for (ListSelectedRow row : (ListSelectedRowCollection) data) {
                DynamicObject obj = DataStore.get().find(listed == null ? entity : listed.getEntityName(), row.getPrimaryKeyValue());
                if (obj != null && row.getName() == null && obj.containsProperty("name")) {
                    row.setName(obj.getString("name"));
                }
            }
        }
        if (f7Field != null && f7Field.equals(actionId)) {
            List<Object> ids = new ArrayList<>();
            if (data instanceof ListSelectedRowCollection) {
                for (ListSelectedRow row : (ListSelectedRowCollection) data) {
                    ids.add(row.getPrimaryKeyValue());
                }
            } else if (data != null) {
                ids.add(data);
            }
            boolean multi = AbstractFormDataModel.fieldType(model.property(f7Field)).startsWith("mulbasedata:");
            String field = f7Field;
            f7Field = null;
            model.setValue(field, multi ? ids.toArray() : (ids.isEmpty() ? null : ids.get(0)), f7Row);
            return;
        }
        CloseCallBack callBack = null;
        for (FormShowParameter sp : view.shownForms) {
            if (sp.getCloseCallBack() != null && actionId.equals(sp.getCloseCallBack().getActionId())) {
                callBack = sp.getCloseCallBack();
            }
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(view, actionId, data);
        if (callBack != null && plugins.contains(callBack.getPlugin())) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt);
        } else {
            for (AbstractFormPlugin p : plugins) {
                p.closedCallBack(evt);
            }
        }
    }

    /** Answers the open confirm box. */
    public void confirm(boolean yes) {
        kd.bos.form.ConfirmCallBackListener l = view.pendingConfirm;
        view.pendingConfirm = null;
        if (l == null) {
            view.record("no confirm is open");
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(view, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
        if (plugins.contains(l.getPlugin())) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(evt);
        } else {
            for (AbstractFormPlugin p : plugins) {
                p.confirmCallBack(evt);
            }
        }
    }

    /** Selects grid rows of an entry; the first becomes the entry's current row. */
    public void selectRows(String entry, int... rows) {
        ((EntryGrid) view.getControl(entry)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    /** Selects list rows by pk; the first becomes the focus row. */
    public void selectListRows(Object... pks) {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(listRow(list, pk));
        }
        list.setSelectedRows(rows);
        list.setFocusRowPkId(rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue());
    }

    private static ListSelectedRow listRow(BillList list, Object pk) {
        for (DynamicObject obj : list.getRows()) {
            if (String.valueOf(obj.getPkValue()).equals(String.valueOf(pk))) {
                ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
                row.setName(obj.containsProperty("name") ? obj.getString("name") : null);
                return row;
            }
        }
        return new ListSelectedRow(pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk);
    }

    /** Selects a tab page and tells the tab's listeners. */
    public void selectTab(String tabKey, String pageKey) {
        Tab tab = view.getControl(tabKey);
        tab.activeTab(pageKey);
        TabSelectEvent evt = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(evt);
        }
    }

    /** A hyperlink click on a cell: an entry grid's listeners, or the bill list (list plug-ins, then the bill opens). */
    public void hyperLink(String field, int row) {
        String entry = model.entryOf(field);
        if (entry != null && model.isEntry(entry) && !"list".equals(meta.getKind())) {
            EntryGrid grid = view.getControl(entry);
            model.setEntryCurrentRowIndex(entry, row);
            HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, field, row);
            for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
                l.hyperLinkClick(evt);
            }
            return;
        }
        BillList list = view.getControl("billlistap");
        if (row >= 0 && row < list.getRows().size()) {
            selectListRows(list.getRows().get(row).getPkValue());
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
            l.hyperLinkClick(args);
        }
        if (!"list".equals(meta.getKind())) {
            return;
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        if (!args.isCancel() && list.getFocusRowPkId() != null) {
            showBill(list.getFocusRowPkId());
        }
    }

    private void showBill(Object pk) {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId(meta.getBillFormId());
        sp.setPkId(pk);
        sp.setStatus(OperationStatus.VIEW);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(view, sp);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(evt);
        }
        view.showForm(sp);
    }

    /** A click on a list row: it becomes the focus (and selected) row; row click listeners and list plug-ins are told. */
    public void rowClick(Object pk) {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection old = list.getSelectedRows();
        Object oldFocus = list.getFocusRowPkId();
        selectListRows(pk);
        ListRowClickEvent evt = new ListRowClickEvent(list, list.getSelectedRows().get(0));
        for (ListRowClickListener l : new ArrayList<>(list.getListRowClickListeners())) {
            l.listRowClick(evt);
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowClick(evt);
        }
        if (evt.isCancel()) {
            list.setSelectedRows(old);
            list.setFocusRowPkId(oldFocus);
            view.record("row click cancelled");
        }
    }

    /** A double click on a list row: list plug-ins are told, then the bill opens unless cancelled. */
    public void rowDoubleClick(Object pk) {
        BillList list = view.getControl("billlistap");
        selectListRows(pk);
        ListRowClickEvent evt = new ListRowClickEvent(list, list.getSelectedRows().get(0));
        for (AbstractListPlugin p : listPlugins()) {
            p.listRowDoubleClick(evt);
        }
        if (evt.isCancel()) {
            view.record("double click cancelled");
        } else {
            showBill(list.getFocusRowPkId());
        }
    }

    /** The user opens a list filter column's drop-down: filterColumnSetFilter and filterContainerBeforeF7Select. */
    public List<QFilter> filterColumn(String fieldName) {
        SetFilterEvent evt = new SetFilterEvent(new CommonFilterColumn(fieldName), new ArrayList<>());
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(view, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterColumnSetFilter(evt);
        }
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(f7);
        }
        List<QFilter> filters = new ArrayList<>(evt.getQFilters());
        filters.addAll(f7.getQfilters());
        view.record("filter " + fieldName + ": " + filters);
        return filters;
    }

    /** The user searches the list's filter container with a value for a field. */
    public void search(String fieldName, Object value) {
        Map<String, List<Object>> item = new LinkedHashMap<>();
        item.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(fieldName)));
        item.put("Value", new ArrayList<>(java.util.Collections.singletonList(value)));
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", new ArrayList<>(java.util.Collections.singletonList(item)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(view, new SearchClickEvent(view, values));
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
    }

    // ---------- printing ----------

    static String describe(FormShowParameter sp) {
        StringBuilder b = new StringBuilder(String.valueOf(sp.getFormId()));
        if (sp instanceof BillShowParameter && ((BillShowParameter) sp).getPkId() != null) {
            b.append(" pk=").append(((BillShowParameter) sp).getPkId());
        }
        if (sp instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) sp;
            b.append(" bill=").append(lsp.getBillFormId());
            if (lsp.isMultiSelect()) {
                b.append(" multi");
            }
            if (!lsp.getListFilterParameter().all().isEmpty()) {
                b.append(" filters=").append(lsp.getListFilterParameter().all());
            }
            if (!lsp.getLinkQueryPkIds().isEmpty()) {
                b.append(" pks=").append(lsp.getLinkQueryPkIds());
            }
            if (lsp.getSelectedRows().length > 0) {
                b.append(" selected=").append(java.util.Arrays.toString(lsp.getSelectedRows()));
            }
        }
        b.append(" status=").append(sp.getStatus());
        if (!sp.getCustomParams().isEmpty()) {
            b.append(" params=").append(text(sp.getCustomParams()));
        }
        if (sp.getCloseCallBack() != null) {
            b.append(" callback=").append(sp.getCloseCallBack().getActionId());
        }
        b.append(" ").append(sp.getOpenStyle().getShowType());
        return b.toString();
    }

    /** A value as print shows it: referenced objects as id:name, decimals plain, dates as text. */
    static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                j.add(row.containsProperty("fbasedataid") ? text(row.get("fbasedataid")) : text(row));
            }
            return j.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            String label = o.containsProperty("name") ? o.getString("name")
                    : o.containsProperty("number") ? o.getString("number")
                    : o.containsProperty("billno") ? o.getString("billno") : null;
            return o.getPkValue() + (label == null ? "" : ":" + label);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object o : (Collection<?>) v) {
                j.add(text(o));
            }
            return j.toString();
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                j.add(e.getKey() + "=" + text(e.getValue()));
            }
            return j.toString();
        }
        return String.valueOf(v);
    }

    private static void fields(StringBuilder b, DynamicObject obj, Iterable<IDataEntityProperty> props) {
        for (IDataEntityProperty prop : props) {
            if (!((DynamicProperty) prop).isEntry()) {
                b.append(' ').append(prop.getName()).append('=').append(text(obj.get(prop.getName())));
            }
        }
    }

    private void entries(StringBuilder b, DynamicObject owner, Iterable<IDataEntityProperty> props, String indent) {
        for (IDataEntityProperty prop : props) {
            if (!((DynamicProperty) prop).isEntry()) {
                continue;
            }
            String entry = prop.getName();
            EntryType type = model.getDataEntityType().getAllEntities().get(entry);
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry);
            b.append(indent).append("entry ").append(entry).append(" (").append(rows.size()).append(" rows");
            if (owner == model.getDataEntity()) {
                b.append(", current ").append(model.getEntryCurrentRowIndex(entry));
            }
            b.append(")\n");
            for (int i = 0; i < rows.size(); i++) {
                b.append(indent).append("  [").append(i).append("]");
                fields(b, rows.get(i), type.getProperties());
                b.append('\n');
                entries(b, rows.get(i), type.getProperties(), indent + "    ");
            }
        }
    }

    /** The model (header fields, entry rows) and the view state (visible, enable, captions, must-input, lists). */
    public String print() {
        StringBuilder b = new StringBuilder();
        DynamicObject data = model.getDataEntity();
        b.append("form ").append(meta.getKey()).append(" (").append(meta.getName()).append(") kind=").append(meta.getKind())
                .append(" pk=").append(text(data.getPkValue())).append(" changed=").append(model.getDataChanged()).append('\n');
        b.append("header:");
        fields(b, data, model.getDataEntityType().getProperties());
        b.append('\n');
        entries(b, data, model.getDataEntityType().getProperties(), "");
        if (view.title != null) {
            b.append("title: ").append(view.title).append('\n');
        }
        if (!view.visible.isEmpty()) {
            b.append("visible: ").append(view.visible).append('\n');
        }
        if (!view.enable.isEmpty()) {
            b.append("enable: ").append(view.enable).append('\n');
        }
        Map<String, String> captions = new LinkedHashMap<>();
        Map<String, Boolean> mustInput = new LinkedHashMap<>();
        for (Control c : view.controls.values()) {
            if (c instanceof FieldEdit && ((FieldEdit) c).getCaption() != null) {
                captions.put(c.getKey(), String.valueOf(((FieldEdit) c).getCaption()));
            }
            if (c instanceof TabPage && ((TabPage) c).getCaption() != null) {
                captions.put(c.getKey(), String.valueOf(((TabPage) c).getCaption()));
            }
            if (c instanceof FieldEdit && ((FieldEdit) c).getMustInput() != null) {
                mustInput.put(c.getKey(), ((FieldEdit) c).getMustInput());
            }
            if (c instanceof Tab && ((Tab) c).getCurrentTab() != null) {
                b.append("tab ").append(c.getKey()).append(": ").append(((Tab) c).getCurrentTab()).append('\n');
            }
            if (c instanceof EntryGrid && ((EntryGrid) c).getSelectRows().length > 0) {
                b.append("selected ").append(c.getKey()).append(": ")
                        .append(java.util.Arrays.toString(((EntryGrid) c).getSelectRows())).append('\n');
            }
            if (c instanceof EntryGrid && !((EntryGrid) c).getRowBackcolors().isEmpty()) {
                b.append("row colours ").append(c.getKey()).append(": ").append(((EntryGrid) c).getRowBackcolors()).append('\n');
            }
            if (c instanceof FilterGrid) {
                b.append("filtergrid ").append(c.getKey()).append(": entity=").append(((FilterGrid) c).getEntityNumber())
                        .append(" condition=").append(((FilterGrid) c).getFilterGridState().getFilterCondition().getFilterRow()).append('\n');
            }
            if (c instanceof ComboEdit && !((ComboEdit) c).getComboItems().isEmpty()) {
                b.append("combo ").append(c.getKey()).append(": ").append(((ComboEdit) c).getComboItems()).append('\n');
            }
            if (c instanceof Chart && !((Chart) c).getParts().isEmpty()) {
                b.append("chart ").append(c.getKey()).append(": ").append(((Chart) c).getParts()).append('\n');
            }
            if (c instanceof BillList) {
                BillList list = (BillList) c;
                b.append("list ").append(c.getKey()).append(" (").append(list.getEntityName()).append(", ")
                        .append(list.getRows().size()).append(" rows)");
                if ("list".equals(meta.getKind())) {
                    b.append(" columns=").append(listColumns);
                    for (FilterColumn column : filterColumns) {
                        if (!column.getDefaultValues().isEmpty()) {
                            b.append(" filter ").append(column.getFieldName()).append('=').append(column.getDefaultValues());
                        }
                    }
                }
                b.append('\n');
                for (DynamicObject row : list.getRows()) {
                    b.append("  ").append(text(row)).append('\n');
                }
                if (!list.getSelectedRows().isEmpty()) {
                    b.append("  selected: ").append(list.getSelectedRows()).append(" focus=").append(list.getFocusRowPkId()).append('\n');
                }
            }
        }
        if (!captions.isEmpty()) {
            b.append("captions: ").append(captions).append('\n');
        }
        if (!mustInput.isEmpty()) {
            b.append("must-input: ").append(mustInput).append('\n');
        }
        if (view.closed) {
            b.append("closed\n");
        }
        return b.toString();
    }
}
