/*
 * Serializable bean describing one assist factor: its source entity and property, their display
 * names, a class, a subsystem and an int bdType. It converts to and from JSON through
 * SerializationUtils, and getAssistKey builds a key from bdType plus either the entity number or
 * the property key.
 */
package kd.fi.frm.formplugin.assist;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;

public class FactorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String srcEntityNumber;
    private String srcEntityName;
    private String srcPropKey;
    private String srcPropName;
    private String factorName;
    private String topClass;
    private String subSystem;
    private int bdType;

    /**
     * 1 + bdType is integer addition done before string concatenation. So bdType 0 gives "1." plus
     * srcEntityNumber, and bdType 2 gives "3." plus srcPropKey; only bdType 0 uses the entity
     * number.
     */
    public String getAssistKey(){
        if (0 == this.bdType) {
            return 1 + this.bdType + "." + this.srcEntityNumber;
        }
        return 1 + this.bdType + "." + this.srcPropKey;
    }

    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }

    public String getSrcEntityName() {
        return srcEntityName;
    }

    public void setSrcEntityName(String srcEntityName) {
        this.srcEntityName = srcEntityName;
    }

    public String getSrcPropKey() {
        return srcPropKey;
    }

    public void setSrcPropKey(String srcPropKey) {
        this.srcPropKey = srcPropKey;
    }

    public String getSrcPropName() {
        return srcPropName;
    }

    public void setSrcPropName(String srcPropName) {
        this.srcPropName = srcPropName;
    }

    public String getTopClass() {
        return topClass;
    }

    public void setTopClass(String topClass) {
        this.topClass = topClass;
    }

    public String getSubSystem() {
        return subSystem;
    }

    public void setSubSystem(String subSystem) {
        this.subSystem = subSystem;
    }

    public int getBDType() {
        return bdType;
    }

    public void setBDType(int bdType) {
        this.bdType = bdType;
    }

    public String toJsonString(){
        return SerializationUtils.toJsonString(this);
    }

    /**
     * Inverse of toJsonString; both go through SerializationUtils, with FactorInfo as the target
     * class here.
     */
    public static FactorInfo fromJsonString(String json){
        return SerializationUtils.fromJsonString(json, FactorInfo.class);
    }

}
