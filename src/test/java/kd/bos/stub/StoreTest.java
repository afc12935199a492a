/*
 * Checks how BusinessDataServiceHelper and QueryServiceHelper evaluate QFilters on the test_bill
 * data: comparison operators across value types, the precedence of and over or, and entry paths in
 * a query. The ids helper loads the bills and lists their primary keys in load order, so every
 * assertion compares an ordered list.
 */
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The store's filter evaluation and property paths, which every query of the jobs rests on. */
class StoreTest {

    /**
     * The filters are varargs, and operatorsCompareByValue passes a null element among them.
     */
    private static List<Object> ids(QFilter... filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("test_bill", "id", filters)) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    @Test
    void operatorsCompareByValue() {
        // An int 101, the string "101" on org.number, and the long 101L on org select
        // complementary bills, so values are compared by value and not by Java type.
        assertEquals(Arrays.asList(1L, 3L), ids(new QFilter("org", "=", 101)));
        assertEquals(Arrays.asList(1L, 3L), ids(new QFilter("org.number", "=", "101")));
        assertEquals(Arrays.asList(2L), ids(new QFilter("org", "!=", 101L)));
        assertEquals(Arrays.asList(1L, 3L), ids(new QFilter("amount", ">=", "20")));
        assertEquals(Arrays.asList(1L), ids(new QFilter("flag", "=", true)));
        // The string "0" matches the bills whose flag is false.
        assertEquals(Arrays.asList(2L, 3L), ids(new QFilter("flag", "=", "0")));
        assertEquals(Arrays.asList(1L, 2L), ids(new QFilter("id", "in", new long[]{1, 2})));
        assertEquals(Arrays.asList(3L), ids(new QFilter("id", "not in", Arrays.asList(1L, 2L))));
        // A null filter in the array is passed over, and the other filter still applies.
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(null, new QFilter("id", "<", 9)));
        // An unknown field throws instead of matching nothing.
        assertThrows(IllegalArgumentException.class, () -> ids(new QFilter("nosuchfield", "=", 1)));
    }

    @Test
    void andBindsBeforeOr() {
        // amount = 10 OR org = 101 AND flag = true  ->  bill 2, and bill 1
        QFilter filter = new QFilter("amount", "=", 10).or(new QFilter("org", "=", 101)).and(new QFilter("flag", "=", true));
        // Read left to right, (amount = 10 OR org = 101) AND flag = true would keep only bill 1.
        // Getting bill 2 as well shows that the and is applied first.
        assertEquals(Arrays.asList(1L, 2L), ids(filter));
        QFilter nested = new QFilter("amount", "=", 10).or(new QFilter("org", "=", 101).and(new QFilter("flag", "=", true)));
        assertEquals(Arrays.asList(1L, 2L), ids(nested));
        // Only bill 2 has amount 10, and it is not in org 101, so nothing passes.
        assertEquals(Arrays.asList(), ids(new QFilter("amount", "=", 10).and(new QFilter("org", "=", 101))));
    }

    @Test
    void entryPathsGiveOneRowPerEntryRow() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("test_bill", "billno, entryentity.material as material, qty, "
                + "entryentity.owner.name ownername", new QFilter[]{new QFilter("amount", ">", 5)}, "billno desc, qty")) {
            rows.add(row.getString("billno") + " " + row.getString("material") + " " + row.get("qty") + " "
                    + row.get("ownername"));
        }
        // Each entry row gives one result row, and B2 with no rows still gives one row of nulls.
        // The order is billno descending, then qty ascending within B1 (5 before 7). The
        // unqualified qty resolves to the entry field.
        assertEquals(Arrays.asList("B3 steel 1 null", "B2 null null null", "B1 steel 5 华南公司", "B1 wood 7 null"), rows);
        // a filter on an entry field keeps the bills with any row that passes
        assertEquals(Arrays.asList(1L, 3L), ids(new QFilter("entryentity.material", "=", "steel")));
        // Bill 1 passes with its rows of 5 and 7; bill 3's only row has qty 1.
        assertEquals(Arrays.asList(1L), ids(new QFilter("qty", ">", 4)));
    }
}
