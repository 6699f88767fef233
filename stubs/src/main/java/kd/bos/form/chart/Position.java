// Stand-in for the platform's chart Position values (recorded only).
package kd.bos.form.chart;

public enum Position {
    left, top, bottom
}
