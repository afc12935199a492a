// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {
    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    /**
     * This stub always returns true; the platform's item keeps a visibility flag that can be
     * turned off.
     */
    public boolean isItemVisible() {
        return true;
    }
}
