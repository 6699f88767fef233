// Stand-in for the treasury base library's bill version tab plug-in base: version list, version view, tab marks.
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * On a bill it lists the
 * bill's change history (one row per version) in the subclass's modify entry and opens a version or
 * its change application from the row's hyperlinks. Opened on a version (custom param
 * openHistoryId), it shows the bill as it was at that version, read-only, and the subclass then
 * compares it with the next version and marks the differing tabs (showTabMessage) and rows.
 */
public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /** Custom param naming the history row whose version the form shows. */
    protected static final String OPEN_HISTORY_ID = "openHistoryId";
    /** Custom param holding the current bill (Base64) for comparing the latest version. */
    protected static final String BIZ_BILL_INFO = "bizBillInfo";
    /** Page-cache key prefix of a tab page's "differs" mark. */
    protected static final String TAB_MESSAGE_PREFIX = "tabmsg_";

    /** The mark a differing tab page's caption gets. */
    protected static final String CHANGED_MARK = "（有变更）";

    private static final String HISTORY_ENTITY = "tmc_billhistory";
    private static final String SHOW_PREFIX = "z_";
    private static final String HISTORY_PREFIX = "h_";

    /** Bill entry name -> entry key on this form, where the two differ. */
    protected abstract Map<String, String> getEntryNameAndEntryKey();

    /** Compared entry -> the tab page that holds it (marked by showTabMessage). */
    protected abstract Map<String, String> getEntryPropAndTabPage();

    /** The tab page holding the version list. */
    protected abstract String getModifyTabName();

    /** The entry listing the versions. */
    protected abstract String getModifyEntryName();

    /** Version list columns: "h_x" from the history row, "z_x", "z_x.id", "z_x.name" from the bill at that version. */
    protected abstract List<String> getShowFieldProp();

    /** The version list column whose hyperlink opens that version. */
    protected abstract String getClickVersion();

    /** The version list column whose hyperlink opens the change application. */
    protected abstract String getClickApplyNo();

    /** The current bill, serialized, handed to an opened version for comparing the latest change. */
    protected abstract String getBizBillInfo();

    /** The entity of the change application. */
    protected abstract String getApplyBillEntity();

    /** Buttons hidden while a version is shown. */
    protected abstract List<String> getHiddenButton();

    /** The title of a shown version. */
    protected abstract LocaleString getFormTitle();

    /** The history table. */
    protected String getHistoryEntity() {
        return HISTORY_ENTITY;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control grid = getView().getControl(getModifyEntryName());
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object historyId = getView().getFormShowParameter().getCustomParams().get(OPEN_HISTORY_ID);
        if (historyId != null) {
            showVersion(Long.valueOf(String.valueOf(historyId)));
        } else {
            fillVersionList();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String field = event.getFieldName();
        int row = event.getRowIndex();
        if (field.equals(getClickVersion())) {
            Object historyId = getModel().getValue(HISTORY_PREFIX + "id", row);
            BillShowParameter sp = new BillShowParameter();
            sp.setFormId(getView().getFormShowParameter().getFormId());
            sp.setPkId(getModel().getDataEntity().getPkValue());
            sp.setStatus(OperationStatus.VIEW);
            sp.setCustomParam(OPEN_HISTORY_ID, Long.valueOf(String.valueOf(historyId)));
            sp.setCustomParam(BIZ_BILL_INFO, getBizBillInfo());
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(sp);
        } else if (field.equals(getClickApplyNo())) {
            Object applyId = getModel().getValue(HISTORY_PREFIX + "applyid", row);
            if (applyId == null || "0".equals(String.valueOf(applyId))) {
                return;
            }
            BillShowParameter sp = new BillShowParameter();
            sp.setFormId(getApplyBillEntity());
            sp.setPkId(applyId);
            sp.setStatus(OperationStatus.VIEW);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(sp);
        }
    }

    /**
     * Marks the tab page of the entry as differing from the compared version: its caption gets the
     * mark text appended (once), and the mark is kept in the page cache under "tabmsg_" + page.
     */
    protected void showTabMessage(String entry) {
        String page = getEntryPropAndTabPage().get(entry);
        if (page == null) {
            return;
        }
        getPageCache().put(TAB_MESSAGE_PREFIX + page, CHANGED_MARK);
        Control control = getView().getControl(page);
        if (control instanceof TabPage) {
            TabPage tabPage = (TabPage) control;
            String caption = tabPage.getCaption() == null ? page : tabPage.getCaption().toString();
            if (!caption.endsWith(CHANGED_MARK)) {
                tabPage.setCaption(new LocaleString(caption + CHANGED_MARK));
            }
        }
    }

    /**
     * Puts the bill as it was at the history row's version into the model, hides the editing
     * buttons and the version list, and titles the form.
     */
    private void showVersion(Long historyId) {
        DynamicObject history = BillChangeHistoryHelper.getChangeHistoryById(historyId, getHistoryEntity());
        DynamicObject versionBill = BillChangeHistoryHelper.deserializeBillInfo(history);
        if (versionBill != null) {
            copyIntoModel(versionBill);
        }
        List<String> hidden = new ArrayList<>(getHiddenButton());
        hidden.add(getModifyTabName());
        getView().setVisible(false, hidden.toArray(new String[0]));
        LocaleString title = getFormTitle();
        if (title != null) {
            getView().setFormTitle(title);
        }
    }

    private void copyIntoModel(DynamicObject versionBill) {
        IDataModel model = getModel();
        boolean changed = model.getDataChanged();
        copyValues(versionBill, model.getDataEntity(true), getEntryNameAndEntryKey(), false);
        model.setDataChanged(changed);
        getView().updateView();
    }

    /**
     * Copies the source's values into the target's properties of the same name (entries: into new
     * rows of the target's own entry type, keeping row id and pid); the header id stays the target's.
     */
    private static void copyValues(DynamicObject source, DynamicObject target, Map<String, String> entryKeys,
            boolean withId) {
        for (String name : propertyNames(source)) {
            if (!withId && "id".equals(name)) {
                continue;
            }
            String key = entryKeys.getOrDefault(name, name);
            DynamicProperty targetProp = target.getDataEntityType().getProperty(key);
            if (targetProp == null) {
                continue;
            }
            Object value = source.get(name);
            if (targetProp.isEntry()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                        copyValues(sourceRow, rows.addNew(), entryKeys, true);
                    }
                }
            } else {
                target.set(key, value);
            }
        }
    }

    /**
     * Fills the version list with the bill's history rows in version order; hides its tab page
     * when the bill has none. The bill's data-changed flag is kept.
     */
    private void fillVersionList() {
        IDataModel model = getModel();
        Object billId = model.getDataEntity().getPkValue();
        String entry = getModifyEntryName();
        EntryType entryType = model.getDataEntityType().getAllEntities().get(entry);
        if (entryType == null) {
            return;
        }
        List<DynamicObject> histories = histories(billId);
        if (histories.isEmpty()) {
            getView().setVisible(false, getModifyTabName());
            return;
        }
        getView().setVisible(true, getModifyTabName());
        List<String> columns = new ArrayList<>();
        for (String prop : getShowFieldProp()) {
            String column = columnOf(prop);
            if (entryType.getProperties().containsKey(column) && !columns.contains(column)) {
                columns.add(column);
            }
        }
        TableValueSetter vs = new TableValueSetter(columns.toArray(new String[0]));
        int row = 0;
        for (DynamicObject history : histories) {
            DynamicObject versionBill = BillChangeHistoryHelper.deserializeBillInfo(history);
            for (String prop : getShowFieldProp()) {
                String column = columnOf(prop);
                if (columns.contains(column)) {
                    vs.set(column, valueOf(prop, history, versionBill), row);
                }
            }
            row++;
        }
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.deleteEntryData(entry);
            model.batchCreateNewEntryRow(entry, vs);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
        getView().updateView(entry);
    }

    private List<DynamicObject> histories(Object billId) {
        List<DynamicObject> histories = new ArrayList<>();
        if (billId == null || "0".equals(String.valueOf(billId))) {
            return histories;
        }
        QFilter filter = new QFilter("billentity", "=", getModel().getDataEntityType().getName())
                .and(new QFilter("billid", "=", billId));
        for (DynamicObject history : TmcDataServiceHelper.load(getHistoryEntity(), null, new QFilter[]{filter})) {
            histories.add(history);
        }
        histories.sort((a, b) -> Integer.compare(a.getInt("version"), b.getInt("version")));
        return histories;
    }

    /** "z_org.id" -> "z_org"; "h_version" -> "h_version". */
    private static String columnOf(String prop) {
        int dot = prop.indexOf('.');
        return dot < 0 ? prop : prop.substring(0, dot);
    }

    private static Object valueOf(String prop, DynamicObject history, DynamicObject versionBill) {
        if (prop.startsWith(HISTORY_PREFIX)) {
            String name = prop.substring(HISTORY_PREFIX.length());
            return "id".equals(name) ? history.getPkValue() : (hasProperty(history, name) ? history.get(name) : null);
        }
        if (prop.startsWith(SHOW_PREFIX) && versionBill != null) {
            String[] path = prop.substring(SHOW_PREFIX.length()).split("\\.");
            Object value = versionBill;
            for (String part : path) {
                if (!(value instanceof DynamicObject)) {
                    return null;
                }
                DynamicObject obj = (DynamicObject) value;
                if ("id".equals(part)) {
                    value = obj.getPkValue();
                } else if (hasProperty(obj, part)) {
                    value = obj.get(part);
                } else {
                    return null;
                }
            }
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        return null;
    }

    private static List<String> propertyNames(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        obj.getDataEntityType().getProperties().forEach(p -> names.add(p.getName()));
        return names;
    }

    private static boolean hasProperty(DynamicObject obj, String name) {
        return obj.getDataEntityType().getProperties().containsKey(name);
    }
}
