// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.Iterator;

/** Rows of named fields, read once from the start; the stand-in keeps them in memory. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet union(DataSet other);

    RowMeta getRowMeta();

    /** Keeps the rest of the rows under an id (Algo.getCacheDataSet). */
    CachedDataSet cache(CacheHint hint);

    /** The same rows with a field recomputed by an expression of the row. */
    DataSet updateField(String field, String expression);

    @Override
    void close();
}
