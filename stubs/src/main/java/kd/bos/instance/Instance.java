// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.instance;

/** The running server instance; the stand-in is one. */
public class Instance {
    public static String getInstanceId() {
        return "stand-in";
    }
}
