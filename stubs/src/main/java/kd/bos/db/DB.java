// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.stub.Rows;
import kd.bos.stub.Store;

/**
 * Raw SQL over the stand-in's store, for the few statements the code runs:
 * SELECT columns FROM table [WHERE col = value [AND ...]] and DELETE FROM table WHERE ...; a value
 * is a number, a quoted text or ? (taken from the parameters in order).
 */
public class DB {
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*DELETE\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*");

    /** A new id, unique in the store. */
    public static long genGlobalLongId() {
        return Store.newId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("the stand-in cannot run " + sql);
        }
        List<String> columns = new ArrayList<>();
        for (String column : m.group(1).split(",")) {
            columns.add(column.trim().toLowerCase());
        }
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> row : matching(Store.tableRows(m.group(2)), m.group(3), params)) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i));
            }
            values.add(v);
        }
        return new Rows(columns, values);
    }

    /** Runs a DELETE; returns the number of rows deleted. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        Matcher m = DELETE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("the stand-in cannot run " + sql);
        }
        String entity = Store.entityOfTable(m.group(1));
        List<Map<String, Object>> rows = matching(Store.tableRows(m.group(1)), m.group(2), params);
        for (Map<String, Object> row : rows) {
            Store.delete(entity, row.get("fid"));
        }
        return rows.size();
    }

    private static List<Map<String, Object>> matching(List<Map<String, Object>> rows, String where, Object[] params) {
        if (where == null) {
            return rows;
        }
        List<String[]> conditions = new ArrayList<>();
        int next = 0;
        for (String condition : where.split("(?i)\\s+AND\\s+")) {
            String[] colValue = condition.split("=", 2);
            String value = colValue[1].trim();
            value = "?".equals(value) ? String.valueOf(params[next++]) : value.replaceAll("^'(.*)'$", "$1");
            conditions.add(new String[] {colValue[0].trim().toLowerCase(), value});
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean all = true;
            for (String[] condition : conditions) {
                all &= Store.equal(row.get(condition[0]), condition[1]);
            }
            if (all) {
                found.add(row);
            }
        }
        return found;
    }

    private DB() {
    }
}
