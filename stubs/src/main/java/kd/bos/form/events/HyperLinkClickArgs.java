// Stand-in for the platform's cancellable hyperlink click on a bill list.
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
