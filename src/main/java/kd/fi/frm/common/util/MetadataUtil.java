package kd.fi.frm.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * 表单元数据
 */
public class MetadataUtil {

    /**
     * The visibility setting of a form's field: "" (always visible) when the header or an entry
     * has the field, else null.
     */
    public static String getFormPropVisible(String formNumber, String key) {
        for (EntityType entity : EntityMetadataCache.getDataEntityType(formNumber).getAllEntities().values()) {
            if (entity.getProperties().get(key) != null) {
                return "";
            }
        }
        return null;
    }
}
