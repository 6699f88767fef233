// Stand-in for the platform's chart YAlign values (recorded only).
package kd.bos.form.chart;

public enum YAlign {
    bottom
}
