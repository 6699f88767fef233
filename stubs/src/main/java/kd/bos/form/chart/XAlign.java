// Stand-in for the platform's chart XAlign values (recorded only).
package kd.bos.form.chart;

public enum XAlign {
    center
}
