package kd.fi.frm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 取数公式的构建工具
 */
public class BuildHelper {

    /**
     * Puts each variable that is a field of its source entity under its name: a header field
     * "key" or an entry field "entry.key". Other variables are left out, so a map smaller than
     * the variable list means the formula names something that is not a field.
     */
    public static void AddVarsToFldList(Map<String, IVariableMode> fldList, List<IVariableMode> vars) {
        if (vars == null) {
            return;
        }
        for (IVariableMode var : vars) {
            if (isEntityField(var.getSrcEntityType(), var.getVarName())) {
                fldList.put(var.getVarName(), var);
            }
        }
    }

    private static boolean isEntityField(MainEntityType type, String varName) {
        if (type == null || varName == null) {
            return false;
        }
        String[] names = varName.split("\\.");
        EntityType entity;
        String key;
        if (names.length == 1) {
            entity = type;
            key = names[0];
        } else if (names.length == 2 && !names[0].equalsIgnoreCase(type.getName())) {
            entity = type.getAllEntities().get(names[0]);
            key = names[1];
        } else {
            return false;
        }
        if (entity == null) {
            return false;
        }
        IDataEntityProperty property = entity.getProperties().get(key);
        // an entry itself holds rows, not a value
        return property != null && !(property instanceof EntryProp);
    }
}
