// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field whose items a plug-in may set at run time. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        items = comboItems;
        StringBuilder text = new StringBuilder();
        for (ComboItem item : comboItems) {
            text.append(text.length() > 0 ? ", " : "").append(item.getValue()).append(':').append(item.getCaption());
        }
        ((kd.bos.stub.Page) getView()).show("combo " + getKey() + ": " + text);
    }

    public void setMustInput(boolean mustInput) {
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
