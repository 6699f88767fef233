// Stand-in for the platform's field editor: a field's control with a caption and a must-input mark.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private Boolean mustInput;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Null until set through setMustInput. */
    public Boolean getMustInput() {
        return mustInput;
    }
}
