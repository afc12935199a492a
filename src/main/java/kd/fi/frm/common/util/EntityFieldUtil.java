package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.fi.frm.common.model.ReturnData;

/**
 * 表达式字段校验
 */
public class EntityFieldUtil {
    // the custom parameter naming the caller's page cache key of the entry already in use
    private static final String BUTTON_KEY = "ai_button_key";

    /**
     * The entry that the opener's other expressions already use: the parent page's cache value
     * under the key that the custom parameter ai_button_key names; null without such a key.
     */
    public static String getCacheValueFromFormParameter(IFormView view) {
        Object key = view.getFormShowParameter().getCustomParam(BUTTON_KEY);
        IFormView parent = view.getParentView();
        if (key == null || StringUtils.isBlank(key.toString()) || parent == null) {
            return null;
        }
        return parent.getPageCache().get(key.toString());
    }

    /**
     * Checks that the fields of the expression (and of the filter rows of a condition) do not come
     * from two different entries of the entity; an entry and its own sub-entry go together. When
     * the editor was opened for a button (currentFormId), the cached entry (cacheValue) counts as
     * used too. dataStr is the JSON of the formula in any case.
     */
    public static ReturnData validateDiffEntry(CRFormula formula, String currentFormId, String entityNumber,
                                               String cacheValue) {
        ReturnData returnData = new ReturnData();
        returnData.setStatus(true);
        returnData.setDataStr(SerializationUtils.toJsonString(formula));
        if (StringUtils.isBlank(entityNumber)) {
            return returnData;
        }
        List<String> fieldNames = new ArrayList<>();
        if (StringUtils.isNotBlank(formula.getExpression())) {
            try {
                for (String var : FormulaEngine.extractVariables(formula.getExpression())) {
                    fieldNames.add(var);
                }
            } catch (FormulaException e) {
                returnData.setStatus(false);
                returnData.setMessage(String.format(ResManager.loadKDString("表达式有语法错误：%s",
                        "EntityFieldUtil_0", "fi-frm-common"), e.getMessage()));
                return returnData;
            }
        }
        if (formula instanceof CRCondition) {
            FilterCondition condition = ((CRCondition) formula).getFilterCondition();
            if (condition != null && condition.getFilterRow() != null) {
                for (SimpleFilterRow row : condition.getFilterRow()) {
                    if (row != null) {
                        fieldNames.add(row.getFieldName());
                    }
                }
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> entries = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(currentFormId) && StringUtils.isNotBlank(cacheValue)
                && type.getAllEntities().containsKey(cacheValue)) {
            entries.add(cacheValue);
        }
        for (String fieldName : fieldNames) {
            String entry = entryOf(type, fieldName);
            if (entry != null) {
                entries.add(entry);
            }
        }
        List<String> names = new ArrayList<>(entries);
        for (int i = 0; i < names.size(); i++) {
            for (int j = i + 1; j < names.size(); j++) {
                if (!onOnePath(type, names.get(i), names.get(j))) {
                    returnData.setStatus(false);
                    returnData.setMessage(String.format(ResManager.loadKDString(
                            "表达式使用了不同分录的字段：%1$s、%2$s，请只使用同一分录的字段。", "EntityFieldUtil_1",
                            "fi-frm-common"), entryCaption(type, names.get(i)), entryCaption(type, names.get(j))));
                    return returnData;
                }
            }
        }
        return returnData;
    }

    /**
     * The entry holding the field, or null for a header field or a name that is no field: the
     * first part of "entry.key", else the entity that has a property of the first part's name
     * (filter rows name an entry field without its entry, a base data field as "material.number").
     */
    private static String entryOf(MainEntityType type, String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            return null;
        }
        String first = fieldName.trim().split("\\.")[0];
        if (first.equals(type.getName())) {
            return null;
        }
        EntityType entry = type.getAllEntities().get(first);
        if (entry != null && fieldName.contains(".")) {
            return entry.getName();
        }
        for (EntityType entity : type.getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperties().get(first);
            if (property != null && !(property instanceof EntryProp)) {
                return entity == type || entity.getName().equals(type.getName()) ? null : entity.getName();
            }
        }
        return null;
    }

    /** Whether one entry holds the other, at any depth, or they are the same. */
    private static boolean onOnePath(MainEntityType type, String first, String second) {
        return holds(type, first, second) || holds(type, second, first);
    }

    private static boolean holds(MainEntityType type, String outer, String inner) {
        String entry = inner;
        for (int depth = 0; entry != null && depth < 10; depth++) {
            if (entry.equals(outer)) {
                return true;
            }
            entry = parentEntry(type, entry);
        }
        return false;
    }

    /** The entry holding a sub-entry, or null when the header holds it. */
    private static String parentEntry(MainEntityType type, String entryName) {
        for (EntityType entity : type.getAllEntities().values()) {
            IDataEntityProperty property = entity.getProperties().get(entryName);
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                return entity == type || entity.getName().equals(type.getName()) ? null : entity.getName();
            }
        }
        return null;
    }

    private static String entryCaption(MainEntityType type, String entryName) {
        EntityType entry = type.getAllEntities().get(entryName);
        return entry == null ? entryName : MetadataUtil.entityCaption(type, entry);
    }
}
