// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Several references to rows of another entity: a collection of items, each with its pkid, the
 * referenced row fbasedataid and its key fbasedataid_id.
 */
public class MulBasedataProp extends EntryProp {
    private String baseEntityId;
    private String displayProp;
    private boolean dbIgnore;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }
}
