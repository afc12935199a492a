package kd.fi.frm.mservice.bizdata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 取数预览：收集一行取数规则读到的单据（列、行）与每次取数执行的过滤条件
 */
public class BizDataServicePreviewHandler {

    /** A grid column: its data index and its header. */
    public static class Column {
        public String name;
        public Object displayName;

        Column(String name, Object displayName) {
            this.name = name;
            this.displayName = displayName;
        }
    }

    private final String entityNumber;
    private final String amountExpr;
    private QFilter diffFilter;
    private Integer queryTop;
    private final List<Column> columns = new ArrayList<>();
    private final List<List<Object>> dataLst = new ArrayList<>();
    private final List<QFilter[]> allExecFilters = new ArrayList<>();

    public BizDataServicePreviewHandler(String entityNumber, String amountExpr) {
        this.entityNumber = entityNumber;
        this.amountExpr = amountExpr;
    }

    /** A further filter on the bills, or null. */
    public void setDiffFilter(QFilter diffFilter) {
        this.diffFilter = diffFilter;
    }

    /** At most this many rows; null or less than 1 for all. */
    public void setQueryTop(Integer queryTop) {
        this.queryTop = queryTop;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /** The rows: the row key, the sequence number, then one value per column. */
    public List<List<Object>> getDataLst() {
        return dataLst;
    }

    /** The filters of each query run. */
    public List<QFilter[]> getAllExecFilters() {
        return allExecFilters;
    }

    String getEntityNumber() {
        return entityNumber;
    }

    String getAmountExpr() {
        return amountExpr;
    }

    QFilter getDiffFilter() {
        return diffFilter;
    }

    boolean isFull() {
        return queryTop != null && queryTop > 0 && dataLst.size() >= queryTop;
    }

    void addColumn(String name, Object displayName) {
        columns.add(new Column(name, displayName));
    }

    void addExecFilters(QFilter[] filters) {
        allExecFilters.add(filters);
    }

    /** Adds a row of values in column order, as text or numbers the client can show. */
    void addRow(List<Object> values) {
        List<Object> row = new ArrayList<>(values.size() + 2);
        row.add(dataLst.size());
        row.add(dataLst.size() + 1);
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            row.add(value);
        }
        dataLst.add(row);
    }
}
