/*
 * Mutable bean for a condition or formula: its type, text, localized description and a second text
 * (exprTran).
 */
package kd.fi.frm.common.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.frm.common.util.ExpressionType;

/**
 * 条件或公式表达式
 */
public class Expression {
    private ExpressionType exprType;
    private String expression;
    private LocaleString description;
    // Readers trim it, so it is never null.
    private String exprTran = "";

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getExprTran() {
        return exprTran;
    }

    /**
     * Null is stored as "", keeping the field's initial value; the other setters store null as
     * given.
     */
    public void setExprTran(String exprTran) {
        this.exprTran = exprTran == null ? "" : exprTran;
    }
}
