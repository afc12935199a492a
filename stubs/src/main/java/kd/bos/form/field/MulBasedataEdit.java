// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
