package kd.fi.frm.common.util;

/**
 * 字符串工具
 */
public class FrmStringUtil {

    /** The text cut to at most maxLength characters; null stays null. */
    public static String substring(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength));
    }

    /** "a.b", the form of a dimension key such as "1.bd_customer". */
    public static String dot(String first, String second) {
        return first + "." + second;
    }
}
