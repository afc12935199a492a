// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

/** The tooltip of a column. */
public class Tips implements Serializable {
    private final String type;
    private final LocaleString title;
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, List<?> links) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public LocaleString getContent() {
        return content;
    }
}
