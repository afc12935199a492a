// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/** The grid of a list page: its selection is the page's. */
public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public void clearSelection() {
        ((IListView) getView()).clearSelection();
    }
}
