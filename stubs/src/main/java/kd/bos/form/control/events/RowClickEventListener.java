// Stand-in for the platform's entry row click listener (no member is called here).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
