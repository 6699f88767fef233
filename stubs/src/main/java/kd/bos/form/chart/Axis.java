// Stand-in for the platform's chart axis: name, type, categories and properties (recorded only).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setMax(Object max) {
        props.put("max", max);
    }

    public void setInterval(Object interval) {
        props.put("interval", interval);
    }

    @Override
    public String toString() {
        return "axis " + name + " " + type + " categories=" + categorys + " " + props;
    }
}
