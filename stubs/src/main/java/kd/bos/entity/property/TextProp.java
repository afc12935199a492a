// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
        setDefValue("");
    }

    private boolean dbIgnore;
    private boolean mustInput;

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
