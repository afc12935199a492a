// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** How much of an entry the page shows at a time. */
public class DataEntityState implements Serializable {
    private final Map<String, int[]> entryPaging = new HashMap<>();

    private int[] paging(String entry) {
        return entryPaging.computeIfAbsent(entry, k -> new int[3]);
    }

    public void setEntryStartRowIndex(String entry, int start) {
        paging(entry)[0] = start;
    }

    public void setEntryPageSize(String entry, int size) {
        paging(entry)[1] = size;
    }

    public void setEntryRowCount(String entry, int count) {
        paging(entry)[2] = count;
    }
}
