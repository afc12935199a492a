// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.form.control;

/** The designer's description of an entry grid. */
public class EntryAp {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
