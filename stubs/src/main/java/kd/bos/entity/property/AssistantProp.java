// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

/** A reference to an assistant data value (bos_assistantdata_detail) of one assistant data group. */
public class AssistantProp extends BasedataProp {
    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
