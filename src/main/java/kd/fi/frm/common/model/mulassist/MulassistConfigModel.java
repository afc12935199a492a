/*
 * Holds one row of a dimension setup: the dimension as a string, the ids of a dimension mapping
 * and its master, and a condition tag.
 */
package kd.fi.frm.common.model.mulassist;

/**
 * 一行维度配置：核算维度（或维度键）、维度映射与过滤条件
 */
public class MulassistConfigModel {
    /**
     * A String rather than a Long, so it can hold either a dimension id or a dimension key.
     */
    private String assistId;
    private Long assistMapId;
    private Long assistMapMasterId;
    private String conditionTag;

    public String getAssistId() {
        return assistId;
    }

    public void setAssistId(String assistId) {
        this.assistId = assistId;
    }

    public Long getAssistMapId() {
        return assistMapId;
    }

    public void setAssistMapId(Long assistMapId) {
        this.assistMapId = assistMapId;
    }

    public Long getAssistMapMasterId() {
        return assistMapMasterId;
    }

    public void setAssistMapMasterId(Long assistMapMasterId) {
        this.assistMapMasterId = assistMapMasterId;
    }

    public String getConditionTag() {
        return conditionTag;
    }

    public void setConditionTag(String conditionTag) {
        this.conditionTag = conditionTag;
    }
}
