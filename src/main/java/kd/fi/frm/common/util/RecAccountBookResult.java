package kd.fi.frm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 核算组织在对账中对应的业务组织
 */
public class RecAccountBookResult {
    private final Set<Long> bizIds = new LinkedHashSet<>();

    /** The business orgs whose bills the accounting org's book takes. */
    public Set<Long> getBizIds() {
        return bizIds;
    }
}
