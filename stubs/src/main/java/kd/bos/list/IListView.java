// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    void clearSelection();

    Object getFocusRowPkId();

    /** Reads the rows again. */
    void refresh();
}
