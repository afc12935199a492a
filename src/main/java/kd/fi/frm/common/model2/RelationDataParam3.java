package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.Set;

/**
 * 总账侧明细对账参数
 */
public class RelationDataParam3 implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Object> assgrpSet;
    private Long acctOrgID;

    public Set<Object> getAssgrpSet() {
        return assgrpSet;
    }

    public void setAssgrpSet(Set<Object> assgrpSet) {
        this.assgrpSet = assgrpSet;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }
}
