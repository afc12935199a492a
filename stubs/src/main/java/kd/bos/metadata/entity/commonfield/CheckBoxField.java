// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
    public void setDefValue(boolean defValue) {
        settings.put("defValue", defValue);
    }
}
