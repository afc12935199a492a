// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    public void setEditStyle(int editStyle) {
        settings.put("editStyle", editStyle);
    }

    public void setDefValue(String defValue) {
        settings.put("defValue", defValue);
    }
}
