// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final Map<String, Object> settings = new LinkedHashMap<>();

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, String value, String imageKey) {
        setSeq(seq);
        setCaption(caption);
        setValue(value);
        setImageKey(imageKey);
    }

    public void setSeq(int seq) {
        settings.put("seq", seq);
    }

    public void setValue(String value) {
        settings.put("value", value);
    }

    public void setItemVisible(boolean visible) {
        settings.put("visible", visible);
    }

    public void setImageKey(String imageKey) {
        settings.put("imageKey", imageKey);
    }

    public void setCaption(LocaleString caption) {
        settings.put("caption", caption == null ? null : caption.getLocaleValue());
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
