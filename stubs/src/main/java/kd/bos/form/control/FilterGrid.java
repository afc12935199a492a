// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A filter grid: the columns a user may filter on (maps with "fieldName" and "fieldCaption"),
 * and the rows the user entered. The page records what it is given.
 */
public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns;
    private String entityNumber;
    private List<SimpleFilterRow> rows = new ArrayList<>();

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        StringBuilder text = new StringBuilder();
        for (Map<String, Object> column : filterColumns) {
            text.append(text.length() > 0 ? ", " : "").append(column.get("fieldName"))
                    .append(column.get("fieldCaption") == null ? "" : " " + column.get("fieldCaption"));
        }
        show("filter " + getKey() + " columns: " + text);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        show("filter " + getKey() + " entity " + entityNumber);
    }

    /** The rows as a condition of their own, so the caller's changes do not reach the grid. */
    public FilterCondition getFilterCondition() {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().addAll(rows);
        return condition;
    }

    /**
     * Replaces the rows, as the user does in the grid: every field must be one of the columns,
     * and the rows must make a valid filter.
     */
    public void setFilterRows(List<SimpleFilterRow> filterRows) {
        List<SimpleFilterRow> next = filterRows == null ? new ArrayList<>() : new ArrayList<>(filterRows);
        for (SimpleFilterRow row : next) {
            if (filterColumns != null && !hasColumn(row.getFieldName())) {
                throw new IllegalArgumentException("filter grid " + getKey() + " has no column " + row.getFieldName());
            }
        }
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().addAll(next);
        String[] script = new FilterBuilder(entityType(), condition).buildFilterScript();
        rows = next;
        show("filter " + getKey() + " rows: " + script[1]);
    }

    /** Adds a row at the end, as entering one more line in the grid does. */
    public void addFilterRow(SimpleFilterRow row) {
        List<SimpleFilterRow> next = new ArrayList<>(rows);
        next.add(row);
        setFilterRows(next);
    }

    private boolean hasColumn(String fieldName) {
        for (Map<String, Object> column : filterColumns) {
            if (fieldName != null && fieldName.equals(column.get("fieldName"))) {
                return true;
            }
        }
        return false;
    }

    private MainEntityType entityType() {
        return entityNumber == null || !kd.bos.stub.Meta.exists(entityNumber) ? null : EntityMetadataCache.getDataEntityType(entityNumber);
    }

    private void show(String line) {
        ((kd.bos.stub.Page) getView()).show(line);
    }
}
