// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return getKey();
    }

    private LocaleString displayName;
    private String entryControlKey;

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
    }

    public void setFieldKey(String fieldKey) {
        setKey(fieldKey);
    }

    public void setId(String id) {
    }

    public String getEntryControlKey() {
        return entryControlKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }
}
