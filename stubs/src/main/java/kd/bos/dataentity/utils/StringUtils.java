// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            text.append(text.length() > 0 ? separator : "").append(item);
        }
        return text.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object text) {
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object text) {
        return !isBlank(text);
    }
}
