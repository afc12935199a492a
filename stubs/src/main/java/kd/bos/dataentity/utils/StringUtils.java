// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.utils;

public class StringUtils {
    /** The items' texts (null as "") with the separator between them. */
    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i > 0 ? separator : "").append(items[i] == null ? "" : items[i]);
        }
        return text.toString();
    }

    /** The parts between the separator's characters, empty parts left out. */
    public static String[] split(String text, String separatorChars) {
        if (text == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(text, separatorChars);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
