// Stand-in for the platform's cancellable event before a typed field value reaches the model.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
