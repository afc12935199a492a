// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a filter grid: field, compare type (=, <>, >, >=, <, <=, like, in, not in), its
 * values as entered, optional brackets, and the logic (and/or) that joins it to the next row.
 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<String> value = new ArrayList<>();
    private String logic = "and";
    private String leftBracket = "";
    private String rightBracket = "";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, List<String> value) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        setValue(value);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
