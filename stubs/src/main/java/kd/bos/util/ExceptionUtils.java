// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.util;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable e) {
        java.io.StringWriter text = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }
}
