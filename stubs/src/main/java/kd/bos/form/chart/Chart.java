// Stand-in for the platform's chart control: keeps its axes and series so the runner can print them.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Object> parts = new ArrayList<>();

    public void clearData() {
        parts.clear();
    }

    /**
     * Margin, legend, tooltip and bindData calls are ignored in this stub; the platform's chart
     * applies them when drawn.
     */
    public void setMargin(Position position, String value) {
    }

    public void setLegendAlign(XAlign x, YAlign y) {
    }

    public void setShowTooltip(boolean show) {
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        parts.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        parts.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries series = new BarSeries(name);
        parts.add(series);
        return series;
    }

    public void bindData(Object data) {
    }

    public List<Object> getParts() {
        return parts;
    }
}
