/*
 * Holds one data-source field as a serializable bean: owning entity id, field key, localized
 * display name and a data-type string. The four-argument constructor sets these descriptive parts,
 * while fieldValue is filled in separately through its setter. toString renders every property for
 * logging.
 */
package kd.fi.frm.formplugin;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class DSField implements Serializable {
    /**
     * A fixed id keeps earlier serialized forms readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 2198749662142136289L;

    private String entityId;

    /**
     * Unlike the other fields this one is protected, so subclasses and the package can read it
     * directly.
     */
    protected String fieldKey;

    private LocaleString fieldName;

    private String dataType;

    /**
     * No constructor sets this field, so it stays null until setFieldValue is called.
     */
    private Object fieldValue;

    /**
     * Leaves every field null, for serializers or callers that fill in values through the setters.
     */
    public DSField() {

    }

    public DSField(String entityId, String fieldKey, LocaleString fieldName, String dataType) {
        this.entityId = entityId;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.dataType = dataType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    @Override
    public String toString() {
        // String properties are quoted, while the name and value rely on their own toString and
        // print "null" when absent.
        final StringBuilder sb = new StringBuilder("DSField{");
        sb.append("entityId='").append(entityId).append('\'');
        sb.append(", fieldKey='").append(fieldKey).append('\'');
        sb.append(", fieldName=").append(fieldName);
        sb.append(", dataType='").append(dataType).append('\'');
        sb.append(", fieldValue=").append(fieldValue);
        sb.append('}');
        return sb.toString();
    }
}
