// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/** A tree of nodes; the page records what is added and focused. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    /**
     * The listener is dropped in this stub, so no query events reach it; in the platform's tree it
     * is called when a node's children are loaded on expanding.
     */
    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
    }

    public void addNode(TreeNode node) {
        roots.add(node);
        show("tree " + getKey() + " + " + node.getId() + " " + node.getText() + " (" + count(node) + " nodes)");
    }

    public void setRootVisible(boolean visible) {
        show("tree " + getKey() + " root visible " + visible);
    }

    /** Puts the node in place of the node with its id, children and all. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getId() != null && roots.get(i).getId().equals(node.getId())) {
                roots.set(i, node);
            } else {
                replace(roots.get(i), node);
            }
        }
        show("tree " + getKey() + " ~ " + node.getId() + " " + node.getText() + " (" + count(node) + " nodes)");
    }

    private static void replace(TreeNode parent, TreeNode node) {
        List<TreeNode> children = parent.getChildren();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getId() != null && children.get(i).getId().equals(node.getId())) {
                children.set(i, node);
            } else {
                replace(children.get(i), node);
            }
        }
    }

    /**
     * Does nothing in this stub; in the platform's tree this call folds the node on the client.
     */
    public void collapse(String nodeId) {
    }

    /**
     * Does nothing in this stub; in the platform's tree this call opens the node on the client.
     */
    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** Fires treeNodeClick, as clicking a node does; the node gets the focus. */
    public void nodeClick(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("no tree node " + nodeId);
        }
        focusNode(node);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(new TreeNodeEvent(this, node.getParentid(), nodeId));
        }
    }

    private static int count(TreeNode node) {
        int n = 1;
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                n += count(child);
            }
        }
        return n;
    }

    private void show(String line) {
        ((kd.bos.stub.Page) getView()).show(line);
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
