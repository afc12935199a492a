// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field {
    public void setEntityMetadata(kd.bos.metadata.entity.EntityMetadata entityMetadata) {
    }

    public void setItems(List<ComboItem> items) {
        List<Object> list = new ArrayList<>();
        for (ComboItem item : items) {
            list.add(item.getSettings());
        }
        settings.put("items", list);
    }
}
