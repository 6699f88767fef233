/*
 * Supplies the credit-limit settings for a bill-version panel through hook methods of the base
 * class: the entry-to-tab mapping, the history entry and its shown fields, the hidden buttons, the
 * title and the serialized current bill. When opened from an approval history with a history id,
 * afterBindData disables and trims the view and rebuilds the bill as it was at that version. It
 * compares the bill's three limit entries with the next version or, for the last version, with the
 * current bill passed in the parameters. It then flags the changed tabs and shades the changed
 * rows.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.tmc.creditm.formplugin.helper.CreditlimitFormHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度变更历史修改面板
 *
 */
public class CreditlimitHistoryEdit extends AbstractBillVersionTabEdit {
	
	/**
	 * Translucent blue background used to shade changed entry rows.
	 */
	private static final String COLOR_THEMECOLOR = "rgba(85, 130, 243, .2)";

    /**
     * No entry mapping is supplied here; a new empty map is returned on each call.
     */
    protected Map<String, String> getEntryNameAndEntryKey() {
        return new HashMap<>();
    }

	/**
	 * Each limit entry maps to the tab page that holds it, so a difference in an entry can be
	 * flagged on its tab.
	 */
	protected Map<String, String> getEntryPropAndTabPage() {
		Map<String, String> entryPropAndTabPage = new HashMap<>();
		entryPropAndTabPage.put("entry_org", "tabentry_org");
		entryPropAndTabPage.put("entry_type", "tabentry_type");
		entryPropAndTabPage.put("entry_mult", "tabentry_mult");
		return entryPropAndTabPage;
	}

	@Override
    public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Without a history id the panel shows the version comparison view, and nothing below
		// applies.
		if (!getView().getFormShowParameter().getCustomParams().containsKey(OPEN_HISTORY_ID)) {
			// 查看版本修改面板的对比视图
			return;
		}
		// 查看历史审批流中的修改面板的明细对比数据
		getView().setEnable(false, "advconap1");
		getView().setVisible(false, "tabfeedetail", "tabpage_guarantee");	// 不显示费用和抵质押面板
		Long historyId = (Long)getView().getFormShowParameter().getCustomParams().get(OPEN_HISTORY_ID);
        DynamicObject historyBill = BillChangeHistoryHelper.getChangeHistoryById(historyId, getHistoryEntity());
        DynamicObject limitBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
        Pair<Boolean, DynamicObject> pairBill = BillChangeHistoryHelper.getNextChangeHistory(historyBill, getHistoryEntity());
        DynamicObject compare = pairBill.getRight();
        // No next version means this is the latest change, so it is compared with the current bill
        // decoded from its Base64 form.
        if (compare == null) {
        	// 最后一次版本的修改面板-原单
        	String bizBillInfo = (String)getView().getFormShowParameter().getCustomParams().get(BIZ_BILL_INFO);
        	compare = (DynamicObject)SerializationUtils.deSerializeFromBase64(bizBillInfo);
        }
        // The three limit entries are compared one by one; each marks its own tab and rows.
        compareLimitEntry(limitBill, compare, "entry_org");
        compareLimitEntry(limitBill, compare, "entry_type");
        compareLimitEntry(limitBill, compare, "entry_mult");
	}
	
	/**
	 * A null result from compareEntry still flags the tab but shades no rows, and an empty set
	 * does neither; otherwise the listed row indexes are shaded.
	 */
	private void compareLimitEntry (DynamicObject limitBill, DynamicObject compare, String entry) {
		Set<Integer> rowIdxs = CreditlimitFormHelper.compareEntry(limitBill, compare, entry);
        if (rowIdxs == null || rowIdxs.size() > 0) {
        	// 分录有差异
        	showTabMessage(entry);
        }
        if (rowIdxs != null) {
        	EntryGrid entryGrid = getView().getControl(entry);
        	entryGrid.setRowBackcolor(COLOR_THEMECOLOR, rowIdxs.stream().mapToInt(Integer::intValue).toArray());
        }	
	}
	

	protected String getModifyTabName() {
		return "tabpageap_history";
	}

	protected String getModifyEntryName() {
		return "entry_history";
	}

	/**
	 * Names use the "z_" prefix, with ".id" for base-data fields, e.g. "z_org.id", while the h_
	 * fields are used as they stand.
	 */
	protected List<String> getShowFieldProp() {
		String prefix = "z_";
		String suffix = ".id";
		List<String> show = new ArrayList<>(30);
		show.add(prefix + "org" + suffix);
		show.add("h_version");
		show.add(prefix + "contractno");
		show.add(prefix + "bank" + ".name");
		show.add(prefix + "startdate");
		show.add(prefix + "enddate");
		show.add(prefix + "totalamt");
		show.add(prefix + "creator" + suffix);
		show.add(prefix + "modifier" + suffix);
		show.add(prefix + "modifytime");
		show.add("h_applybillno");
		show.add("h_id");
		show.add("h_applyid");
		return show;
	}

	protected String getClickVersion() {
		return "h_version";
	}

	protected String getClickApplyNo() {
		return "h_applybillno";
	}

	protected String getBizBillInfo() {
		// Serialized to Base64 with SerializationUtils, the same form afterBindData decodes from
		// the BIZ_BILL_INFO parameter.
		return SerializationUtils.serializeToBase64(TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "cfm_creditlimit"));
	}

	protected String getApplyBillEntity() {
		return "creditm_apply";
	}

	/**
	 * These toolbar and entry-row buttons are hidden while the history panel is shown.
	 */
	protected List<String> getHiddenButton() {
		return Arrays.asList("bar_new", "bar_save", "bar_submit", "bar_delete", "barunaudit", "bar_print", "barchangesave", "newrow", "insertrow", "delrow");
	}

	protected LocaleString getFormTitle() {
		return new LocaleString(ResManager.loadKDString("授信额度变更历史版本", "CreditlimitHistoryEdit_0", "tmc-creditm-formplugin"));
	}
}
