/*
 * Checks the credit-use list cfm_use_credit_list and the use config form creditm_useconfig against
 * the same fixture. The list's new and release operations open child forms with a refresh_list
 * callback, and closing a child runs a refresh on the list. Release is refused for bills not of
 * type other or with nothing left to release. The config test checks that the filter grid follows
 * the chosen business type and that a saved condition is stored as JSON and read back.
 */
package kd.tmc.creditm.formplugin.usecredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class UseCreditListTest extends FormTestBase {

    @BeforeEach
    public void setUp() {
        load("usecredit-data.json", 1L, 1L);
    }

    @Test
    public void newOpensBatchForFilterOrg() {
        FormRuntime list = open("cfm_use_credit_list", null);
        list.search("org.id", "2");
        list.doOperation("newdata");
        assertTrue(records(list).contains("show form cfm_use_credit_dynamic status=ADDNEW params={operateType=new, selectedFilterOrgs=2}"
                + " callback=refresh_list"));
        FormRuntime batch = list.openShown(-1);
        assertEquals(2L, ((DynamicObject) batch.getModel().getValue("companydy")).getLong("id"));
        // Closing the child fires refresh_list, which shows up as a refresh operation on the list.
        batch.getView().close();
        assertTrue(records(list).contains("op refresh (refresh): ok"));
    }

    @Test
    public void releaseFromList() {
        FormRuntime list = open("cfm_use_credit_list", null);
        // Bill 801 is refused as not of type other, and bill 802 because its occupied amount is
        // not above the released amount; only bill 800 opens a release form.
        list.selectListRows(801L);
        list.doOperation("release");
        assertTrue(records(list).endsWith("tip: 只能释放用信单据类型为其他的用信登记。"));
        list.selectListRows(802L);
        list.doOperation("release");
        assertTrue(records(list).endsWith("tip: 请选择占用金额大于已释放金额的记录。"));
        list.selectListRows(800L);
        list.doOperation("release");
        assertTrue(records(list).contains("show form cfm_use_credit status=ADDNEW params={operateType=release, useCreditId=800}"
                + " callback=refresh_list"));
        FormRuntime release = list.openShown(-1);
        assertEquals("release", release.getModel().getValue("changetype"));
        release.getView().close();
        assertTrue(records(list).contains("op refresh (refresh): ok"));
        // The institution column filter offers ids 1 and 2. The business type filter offers 11,
        // and the regex also accepts a leading null entry.
        assertEquals("[id in (1, 2)]", list.filterColumn("finorginfo.name").toString());
        assertTrue(list.filterColumn("creditbusinesstype.name").toString().matches("\\[id in \\((null, )?11\\)]"));
    }

    @Test
    public void useConfigKeepsFilterCondition() {
        // Config 201 starts on cfm_loancontractbill with a loantype row. Business type 12 switches
        // the grid to cfm_loanbill and empties its rows.
        FormRuntime form = open("creditm_useconfig", 201L);
        FilterGrid grid = form.getView().getControl("filtergridap");
        assertEquals("cfm_loancontractbill", grid.getEntityNumber());
        assertEquals("loantype", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("FieldName"));
        form.setValue("biztype", 12L, -1);
        assertEquals("cfm_loanbill", grid.getEntityNumber());
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new java.util.LinkedHashMap<>());
        condition.getFilterRow().get(0).put("FieldName", "loantype");
        condition.getFilterRow().get(0).put("Value", "sl");
        // The condition set here is saved as JSON in filtercon_tag and restored on reopen,
        // together with the grid's cfm_loanbill entity.
        grid.SetValue(condition);
        form.doOperation("save");
        assertEquals("{\"filterRow\":[{\"FieldName\":\"loantype\",\"Value\":\"sl\"}]}",
                DataStore.get().find("creditm_useconfig", 201L).getString("filtercon_tag"));
        FilterGrid reopened = open("creditm_useconfig", 201L).getView().getControl("filtergridap");
        assertEquals("cfm_loanbill", reopened.getEntityNumber());
        assertEquals("sl", reopened.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("Value"));
    }
}
