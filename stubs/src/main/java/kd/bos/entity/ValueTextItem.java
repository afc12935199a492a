// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import java.io.Serializable;

public class ValueTextItem implements Serializable {
    private String value;
    private String text;

    public ValueTextItem() {
    }

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
