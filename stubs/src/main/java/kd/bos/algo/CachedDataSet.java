// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.stub.Rows;

/** Rows kept under an id, read a page at a time. */
public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> values;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> values) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return values.size();
    }

    public List<Row> getList(int start, int count) {
        List<Row> rows = new ArrayList<>();
        for (int i = start; i < Math.min(values.size(), start + count); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int f = 0; f < rowMeta.getFieldCount(); f++) {
                row.put(rowMeta.getFieldNames()[f], values.get(i)[f]);
            }
            rows.add(new Rows.MapRow(row));
        }
        return rows;
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return new Rows(java.util.Arrays.asList(rowMeta.getFieldNames()), new ArrayList<>(values), rowMeta);
    }
}
