// Stand-in for the platform's tab page: a page of a tab container whose caption can be changed.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TabPage extends Control {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
