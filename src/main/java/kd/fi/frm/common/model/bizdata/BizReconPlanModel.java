package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 对账方案及其明细
 */
public class BizReconPlanModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }
}
