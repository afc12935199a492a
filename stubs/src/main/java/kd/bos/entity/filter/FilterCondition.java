// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The rows of a filter grid, in order. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }
}
