// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tick of a started progress bar; a plug-in sets the percent to show. */
public class ProgressEvent extends EventObject {
    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
