// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

/** A code editor: the text of its field. */
public class CodeEdit extends Control {
    public String getText() {
        Object text = getView().getModel().getValue(getKey());
        return text == null ? "" : text.toString();
    }
}
