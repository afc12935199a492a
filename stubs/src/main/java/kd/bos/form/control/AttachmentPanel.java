// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** An attachment panel: an uploaded file is kept as a temp file and its URL goes to afterUpload. */
public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** Uploads a local file, as the web client does. */
    public void upload(java.io.File file) {
        Map<String, Object> item = new HashMap<>();
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            item.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 3600));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        item.put("name", file.getName());
        UploadEvent event = new UploadEvent(this, new Object[] {item});
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.afterUpload(event);
        }
    }
}
