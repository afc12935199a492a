package kd.fi.frm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常文本
 */
public class ThrowableHelper {

    /** The exception with its stack trace and causes, as printed. */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        try (PrintWriter out = new PrintWriter(text)) {
            e.printStackTrace(out);
        }
        return text.toString();
    }
}
