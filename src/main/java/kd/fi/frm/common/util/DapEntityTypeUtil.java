/*
 * Turns an entity's metadata into the column list a filter grid needs. getFilterColumns walks
 * every entity of the bill and skips id, seq and entry properties. It builds each column through
 * column, with caption giving the field's localized name and typeOf mapping the property class or
 * Java type to a grid type.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据工具
 */
public class DapEntityTypeUtil {

    /**
     * The columns a filter grid offers for the entity: one per header and entry field, keyed by
     * the field key as filter rows name it (an entry field without its entry), and for a base data
     * field its number and name ("customer.number"). Each column has fieldName, caption and type
     * (text, integer, decimal, amount, date, combo, checkbox).
     */
    public static List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        // A null entity gives an empty list rather than null.
        if (type == null) {
            return columns;
        }
        for (EntityType entity : type.getAllEntities().values()) {
            // The header is recognized by identity or by name, so an entity whose name equals the
            // main type's name gets no prefix.
            boolean head = entity == type || entity.getName().equals(type.getName());
            // Entry fields are prefixed with the text MetadataUtil.entityCaption returns plus a
            // dot, while header fields get no prefix.
            String entityCaption = head ? "" : MetadataUtil.entityCaption(type, entity) + ".";
            for (IDataEntityProperty property : entity.getProperties()) {
                String key = property.getName();
                if ("id".equals(key) || "seq".equals(key) || property instanceof EntryProp) {
                    continue;
                }
                String caption = entityCaption + caption(property);
                // A base data field yields two text columns instead of one. For example, key
                // customer gives customer.number and customer.name, each captioned with the field
                // caption and a localized suffix.
                if (property instanceof BasedataProp) {
                    columns.add(column(key + ".number", caption + "."
                            + ResManager.loadKDString("编码", "DapEntityTypeUtil_0", "fi-frm-common"), "text"));
                    columns.add(column(key + ".name", caption + "."
                            + ResManager.loadKDString("名称", "DapEntityTypeUtil_1", "fi-frm-common"), "text"));
                } else {
                    columns.add(column(key, caption, typeOf(property)));
                }
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        // A linked map keeps the three entries in the order fieldName, caption, type.
        Map<String, Object> column = new LinkedHashMap<>(4);
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("type", type);
        return column;
    }

    private static String typeOf(IDataEntityProperty property) {
        // Metadata classes are tested first, with AmountProp ahead of DecimalProp, so an amount
        // field reports amount even if it would also pass the decimal test.
        if (property instanceof AmountProp) {
            return "amount";
        } else if (property instanceof DecimalProp) {
            return "decimal";
        } else if (property instanceof DateTimeProp) {
            return "date";
        } else if (property instanceof ComboProp) {
            return "combo";
        }
        // Otherwise the property's Java type decides. A property that is not a DynamicProperty has
        // no type here and falls through to text.
        Class<?> javaType = property instanceof DynamicProperty ? ((DynamicProperty) property).getPropertyType() : null;
        if (javaType == Boolean.class || javaType == boolean.class) {
            return "checkbox";
        } else if (javaType == Integer.class || javaType == Long.class || javaType == int.class
                || javaType == long.class) {
            return "integer";
        } else if (javaType == BigDecimal.class) {
            return "decimal";
        }
        return "text";
    }

    private static String caption(IDataEntityProperty property) {
        LocaleString text = property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : null;
        // Falls back to the field key when there is no display name or it has no value for the
        // current locale.
        return text == null || text.getLocaleValue() == null ? property.getName() : text.getLocaleValue();
    }
}
