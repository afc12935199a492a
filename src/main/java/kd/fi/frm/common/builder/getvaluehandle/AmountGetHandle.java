package kd.fi.frm.common.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.FieldVariableMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 金额取值公式：编译公式，得出公式中的变量
 */
public class AmountGetHandle {
    private final ISingleTaskContext context;
    private final String formula;
    private final List<IVariableMode> vars = new ArrayList<>();

    public AmountGetHandle(ISingleTaskContext context, String formula) {
        this.context = context;
        this.formula = formula;
    }

    /**
     * Parses the formula; a syntax error throws the engine's FormulaException. Each distinct
     * variable becomes one IVariableMode on the context's source entity. A blank formula has none.
     */
    public void Compile() {
        vars.clear();
        if (StringUtils.isBlank(formula)) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String name : FormulaEngine.extractVariables(formula)) {
            if (StringUtils.isNotBlank(name)) {
                names.add(name.trim());
            }
        }
        for (String name : names) {
            vars.add(new FieldVariableMode(name, context.getSrcEntityType()));
        }
    }

    /** The distinct variables of the compiled formula, in order of first use. */
    public List<IVariableMode> getVars() {
        return vars;
    }
}
