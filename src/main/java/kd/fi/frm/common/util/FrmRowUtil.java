/*
 * Reads typed values from a data set row without throwing. A missing row, a missing field, null,
 * blank text or unparsable text all yield a default: the caller's default, zero, or "". Number
 * values are taken directly, and anything else is parsed from its trimmed text.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据集行的取值：空值与行中没有的字段都取默认值
 */
public class FrmRowUtil {

    public static long getLongVal(Row row, String field, long defaultValue) {
        Object value = get(row, field);
        // Numbers are truncated rather than parsed, so a value of 12.9 gives 12, while the text
        // "12.9" fails Long.parseLong and gives the default.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int getIntVal(Row row, String field, int defaultValue) {
        Object value = get(row, field);
        if (value instanceof Number) {
            // intValue narrows, so a long outside the int range wraps around instead of falling
            // back to the default.
            return ((Number) value).intValue();
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static BigDecimal getBigDecimalVal(Row row, String field) {
        Object value = get(row, field);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Numbers other than BigDecimal go through their text, so a Double 0.1 becomes
            // BigDecimal "0.1" rather than its binary expansion.
            return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static String getStringVal(Row row, String field) {
        Object value = get(row, field);
        return value == null ? "" : value.toString();
    }

    /** A value as a long: a base data object's key, a number or digits; else null. */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // A base data object is replaced by its primary key before conversion, so a referenced
        // record with key 42 yields 42.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // Text " 42 " yields 42, while "abc" or "4.2" yields null.
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object get(Row row, String field) {
        if (row == null) {
            return null;
        }
        try {
            return row.get(field);
        } catch (RuntimeException e) {
            // the row has no such field
            return null;
        }
    }
}
