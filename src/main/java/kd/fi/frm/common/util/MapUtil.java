/*
 * Creates empty HashMaps with initial capacity sixteen for any types.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map 工具
 */
public class MapUtil {

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>(16);
    }
}
