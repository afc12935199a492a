// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
