// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.resource;

/** Texts come back in the language they are written in. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
