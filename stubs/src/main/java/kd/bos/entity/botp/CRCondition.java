// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

/** A condition: the rows of the filter grid plus an expression, both to hold. */
public class CRCondition extends CRFormula {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    /** The filter rows as a script and the expression, joined by " and "; either may be missing. */
    public String buildFullFormula(MainEntityType type) {
        String filter = filterCondition.getFilterRow().isEmpty() ? "" : new FilterBuilder(type, filterCondition).buildFilterScript()[0];
        String expression = getExpression() == null ? "" : getExpression().trim();
        if (filter.isEmpty() || expression.isEmpty()) {
            return filter.isEmpty() ? expression : filter;
        }
        return "(" + filter + ") and (" + expression + ")";
    }
}
