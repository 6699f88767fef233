// Stand-in for the platform's bar series of a chart: name and data (recorded only).
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class BarSeries {
    private final String name;
    private Number[] data = new Number[0];
    private String color;

    public BarSeries(String name) {
        this.name = name;
    }

    /**
     * Ignored here, like setLabel and addFuncPath; the platform's series draws with it.
     */
    public void setBarWidth(String barWidth) {
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setLabel(Label label) {
    }

    public void addFuncPath(List<Object> path) {
    }

    @Override
    public String toString() {
        return "bars " + name + " " + Arrays.toString(data) + " color=" + color;
    }
}
