// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a row of another entity; the value is that row. */
public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private kd.bos.entity.MainEntityType complexType;
    private String displayProp;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;
    private boolean dbIgnore;
    private String orgProp;

    public kd.bos.entity.MainEntityType getComplexType() {
        return complexType;
    }

    public void setComplexType(kd.bos.entity.MainEntityType complexType) {
        this.complexType = complexType;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
