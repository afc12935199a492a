package kd.fi.frm.common.builder.getvaluemode;

import kd.bos.entity.MainEntityType;

/**
 * 公式变量的取值方式：变量名及其所在的源单实体
 */
public interface IVariableMode {

    /** The variable as written in the formula: a header field "key" or an entry field "entry.key". */
    String getVarName();

    MainEntityType getSrcEntityType();
}
