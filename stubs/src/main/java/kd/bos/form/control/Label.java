// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        ((kd.bos.stub.Page) getView()).show("label " + getKey() + " = " + text);
    }
}
