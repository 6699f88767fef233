package kd.tmc.creditm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.FormRuntime;

public class StartTest extends FormTestBase {

    @Test
    public void newApplicationHasDefaultOrgRow() {
        load("apply-data.json", 1L, 1L);
        FormRuntime form = open("creditm_apply", null);
        assertEquals(1, form.getModel().getEntryRowCount("entry_org"));
        DynamicObject row = form.getModel().getEntryRowEntity("entry_org", 0);
        assertEquals("1", row.getString("ordernumorg"));
    }
}
