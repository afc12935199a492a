// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String id) {
    }
}
