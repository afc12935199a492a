// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import kd.bos.stub.Rows;

/** A group-by being set up: the sums to take, then finish(). */
public class GroupbyDataSet {
    private final Rows source;
    private final String[] groupFields;
    private final List<String> sums = new ArrayList<>();

    public GroupbyDataSet(Rows source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        return source.group(groupFields, sums);
    }
}
