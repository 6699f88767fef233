// Stand-in for the platform's chart series label (recorded only).
package kd.bos.form.chart;

public class Label {
    private boolean show = true;

    public void setShow(boolean show) {
        this.show = show;
    }
}
