// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    private StyleCss inlineStyleCss;

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
