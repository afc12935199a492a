// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.botp;

import kd.bos.dataentity.entity.LocaleString;

/** A formula as the formula dialog edits it; a JSON bean. */
public class CRFormula {
    private String expression;
    private LocaleString description = new LocaleString();
    private String exprDesc;
    private String exprTran;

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
        this.description = description == null ? new LocaleString() : description;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The expression in words, with the fields' captions. */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
