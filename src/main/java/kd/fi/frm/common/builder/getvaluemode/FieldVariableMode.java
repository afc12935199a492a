/*
 * Immutable pair of a formula variable name and the source entity it is read from; AmountGetHandle
 * creates one per distinct variable of a compiled formula.
 */
package kd.fi.frm.common.builder.getvaluemode;

import kd.bos.entity.MainEntityType;

/**
 * 取源单字段值的变量
 */
public class FieldVariableMode implements IVariableMode {
    private final String varName;
    private final MainEntityType srcEntityType;

    public FieldVariableMode(String varName, MainEntityType srcEntityType) {
        this.varName = varName;
        this.srcEntityType = srcEntityType;
    }

    @Override
    public String getVarName() {
        return varName;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
