// Stand-in for the platform's chart series label: nothing is drawn, so nothing is kept.
package kd.bos.form.chart;

public class Label {
    public void setShow(boolean show) {
    }
}
