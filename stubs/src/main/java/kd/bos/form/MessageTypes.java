// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
