// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.form;

/** The designer's description of a form; the stand-in names its entity by the form number. */
public class FormMetadata {
    private final String id;

    public FormMetadata(String id) {
        this.id = id;
    }

    public String getEntityId() {
        return id;
    }
}
