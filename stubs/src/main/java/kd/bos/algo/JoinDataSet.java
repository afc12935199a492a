// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import kd.bos.stub.Rows;

/** A join being set up: the field pairs to match, the fields to keep, then finish(). */
public class JoinDataSet {
    private final Rows left;
    private final Rows right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] select;
    private String[] rightSelect;

    public JoinDataSet(Rows left, Rows right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Items of either side: a field, "field [as] alias" or "expression as alias". */
    public JoinDataSet select(String[] fields) {
        select = fields;
        rightSelect = null;
        return this;
    }

    /** Items of the left side, then items of the right side. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        select = leftFields;
        rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        return left.join(right, type, on, select, rightSelect);
    }
}
