// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A tab container; the pages it drops are recorded by the page. */
public class Tab extends Control {
    public void deleteControls(String... keys) {
        ((kd.bos.stub.Page) getView()).show("tab " + getKey() + " - " + String.join(",", keys));
    }
}
