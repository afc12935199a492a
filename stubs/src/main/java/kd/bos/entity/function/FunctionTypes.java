// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.function;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The functions an expression editor offers: name to caption. */
public class FunctionTypes implements Serializable {
    private final Map<String, String> functions = new LinkedHashMap<>();

    public void addFunction(String name, String caption) {
        functions.put(name, caption);
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (Map.Entry<String, String> f : types.functions.entrySet()) {
            xml.append("<FunctionType Name=\"").append(f.getKey()).append("\" Caption=\"").append(f.getValue()).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
