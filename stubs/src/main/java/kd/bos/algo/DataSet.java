// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.Iterator;

/** Rows of named fields, read once from the start; the stand-in keeps them in memory. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet union(DataSet other);

    /** Sums by the group fields; finish() gives the group fields, then the sums. */
    GroupbyDataSet groupBy(String[] groupFields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    /** The rows the condition holds for, e.g. "org = 101 and amount > 0". */
    DataSet filter(String expression);

    /** Items: a field, "field [as] alias" or "expression as alias", e.g. "a+b as c", "'x' as k". */
    DataSet select(String[] items);

    /** The rest of the rows as a new data set; this one stays readable. */
    DataSet copy();

    RowMeta getRowMeta();

    /** Keeps the rest of the rows under an id (Algo.getCacheDataSet). */
    CachedDataSet cache(CacheHint hint);

    /** The same rows with a field recomputed by an expression of the row. */
    DataSet updateField(String field, String expression);

    @Override
    void close();
}
