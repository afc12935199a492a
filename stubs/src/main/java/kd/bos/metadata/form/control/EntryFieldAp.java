// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.entity.commonfield.Field;

/** The designer's description of a grid column and its field; createColumns gives the client's column. */
public class EntryFieldAp {
    private final Map<String, Object> column = new LinkedHashMap<>();
    private Field field;

    public void setKey(String key) {
        column.put("key", key);
    }

    public void setName(LocaleString name) {
        column.put("header", name == null ? null : name.getLocaleValue());
    }

    public void setFieldTextAlign(String align) {
        column.put("fieldTextAlign", align);
    }

    public void setTextAlign(String align) {
        column.put("textAlign", align);
    }

    public void setAlignSelf(String align) {
        column.put("alignSelf", align);
    }

    public void setWidth(LocaleString width) {
        column.put("width", width == null ? null : width.getLocaleValue());
    }

    public void setLock(String lock) {
        column.put("lock", lock);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        column.put("quickAddNew", quickAddNew);
    }

    public void setFireUpdEvt(boolean fire) {
        column.put("fireUpdEvt", fire);
    }

    public void setVisible(String visible) {
        column.put("visible", visible);
    }

    public void setCtlTips(Tips tips) {
        column.put("tips", tips == null ? null : tips.getContent().getLocaleValue());
    }

    public void setField(Field field) {
        this.field = field;
        column.put("field", field.getSettings());
    }

    public void setComboShowStyle(int style) {
        column.put("comboShowStyle", style);
    }

    /** The control the column's field shows as at run time. */
    public kd.bos.form.field.FieldEdit buildRuntimeControl() {
        kd.bos.form.field.FieldEdit edit = field instanceof kd.bos.metadata.entity.commonfield.ComboField
                ? new kd.bos.form.field.ComboEdit() : new kd.bos.form.field.FieldEdit();
        edit.setKey((String) column.get("key"));
        return edit;
    }

    public List<Map<String, Object>> createColumns() {
        List<Map<String, Object>> columns = new ArrayList<>();
        columns.add(new LinkedHashMap<>(column));
        return columns;
    }
}
