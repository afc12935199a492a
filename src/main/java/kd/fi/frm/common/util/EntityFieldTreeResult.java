/*
 * Holds the result of building a field tree: flat nodes linked by parent id, plus the ids of group
 * nodes that cannot be picked as fields.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 字段树节点（平铺，按父节点id关联）及不可选的分组节点id
 */
public class EntityFieldTreeResult {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> nonFields = new LinkedHashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
