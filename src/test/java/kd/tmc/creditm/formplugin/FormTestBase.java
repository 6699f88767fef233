/*
 * Test base that loads a JSON data file into DataStore and sets the request user and organisation.
 * It opens forms through FormRuntime with custom parameters and joins their output records into
 * one string.
 */
package kd.tmc.creditm.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.DataStore;
import kd.bos.runner.FormRuntime;

/**
 * Opens forms the way the runner does, on a data file of src/test/resources.
 */
public abstract class FormTestBase {

    protected static void load(String dataFile, long userId, long orgId) {
        // Reset first, so rows from an earlier load do not remain.
        DataStore.reset();
        DataStore.load(FormTestBase.class.getResource("/" + dataFile).getPath());
        RequestContext.set(userId, orgId);
    }

    protected static FormRuntime open(String formId, Object pk, Object... params) {
        Map<String, Object> customParams = new HashMap<>();
        // Params come as key, value pairs; an unpaired last item is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            customParams.put((String) params[i], params[i + 1]);
        }
        return FormRuntime.open(formId, customParams, pk);
    }

    protected static String records(FormRuntime form) {
        List<String> records = form.takeRecords();
        return String.join("\n", records);
    }
}
