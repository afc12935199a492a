// Stand-in for an outside module, not the real one.
package kd.fi.ai.function;

import kd.bos.entity.function.FunctionTypes;

/** The functions that the reconciliation formula and condition editors offer. */
public class DapFunctionTypes {
    private static final String[] FUNCTIONS = {"leafid", "balanceperiod", "getbasedataid", "getassistantdataid",
        "getbasedataidbyassistant"};

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        for (String name : FUNCTIONS) {
            types.addFunction(name, name);
        }
        return types;
    }
}
