// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, the web client asks its listeners for the progress now and then. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        setPercent(percent, null);
    }

    public void setPercent(int percent, String text) {
        if (percent != this.percent) {
            ((kd.bos.stub.Page) getView()).show("progress " + getKey() + " " + percent + "%" + (text == null ? "" : " " + text));
        }
        this.percent = percent;
    }

    /** One tick: fires onProgress and shows the percent the listeners set. */
    public void tick() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(event);
        }
        setPercent(event.getProgress());
    }
}
