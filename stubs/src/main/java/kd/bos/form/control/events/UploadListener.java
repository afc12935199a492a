// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(UploadEvent e) {
    }

    void afterUpload(UploadEvent e);
}
