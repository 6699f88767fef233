// Stand-in for the platform's chart AxisType values (recorded only).
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
