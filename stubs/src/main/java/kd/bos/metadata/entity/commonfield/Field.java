// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

/** A field as the form designer describes it; a grid column carries its settings. */
public class Field {
    protected final Map<String, Object> settings = new LinkedHashMap<>();

    public Field() {
        settings.put("type", getClass().getSimpleName());
    }

    public void setId(String id) {
        settings.put("id", id);
    }

    public void setKey(String key) {
        settings.put("key", key);
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        settings.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        settings.put("mustInput", mustInput);
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
