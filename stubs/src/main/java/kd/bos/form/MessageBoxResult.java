// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, OK, Cancel
}
