// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean containsAny(Collection<?> a, Collection<?> b) {
        for (Object o : b) {
            if (a.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
