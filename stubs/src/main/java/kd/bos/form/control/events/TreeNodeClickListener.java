// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);

    default void treeNodeDoubleClick(TreeNodeEvent e) {
    }
}
