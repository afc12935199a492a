// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** Null, an empty text, collection, map or array. */
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof CharSequence && ((CharSequence) o).length() == 0
                || o instanceof Collection && ((Collection<?>) o).isEmpty() || o instanceof Map && ((Map<?, ?>) o).isEmpty()
                || o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }
}
