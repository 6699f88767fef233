// Stand-in for the treasury base library's chainable map of field values.
package kd.tmc.fbp.common.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamMap {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public ParamMap put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * The values in the order they were put.
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
