// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.stub.Rows;

/** Builds a data set row by row. */
public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> values = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        values.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new Rows(Arrays.asList(rowMeta.getFieldNames()), values, rowMeta);
    }
}
