package kd.fi.frm.common.util;

import kd.bos.entity.MainEntityType;

/**
 * 字段树的构造选项
 */
public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity;
    // The tree is the same for conditions and formulas; formulas narrow it by fieldType.
    private ExpressionType exprType;
    // null keeps fields of every type
    private Class<?> fieldType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }
}
