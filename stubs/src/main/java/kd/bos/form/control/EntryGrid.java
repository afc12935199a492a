// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }


    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Fires hyperLinkClick, as clicking a link cell of the grid does. */
    public void hyperLinkClick(String field, int row) {
        getEntryState().setFocusRow(row);
        for (kd.bos.form.events.HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, field, row));
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void setRowBackcolor(String color, int[] rows) {
        ((kd.bos.stub.Page) getView()).show("rows " + getKey() + " " + java.util.Arrays.toString(rows) + " coloured " + color);
    }

    /** Fires cellClick, as the web client does when a cell is clicked. */
    public void cellClick(String field, int row) {
        getEntryState().setFocusRow(row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            listener.cellClick(new CellClickEvent(this, field, row));
        }
    }

    /** Fires entryRowClick, as the web client does when a row is clicked. */
    public void rowClick(int row) {
        getEntryState().setFocusRow(row);
        getEntryState().setSelectedRows(new int[] {row});
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /**
     * Does nothing in this stub, so the grid stays on its current page; in the platform's entry
     * grid this call moves the grid to the given page.
     */
    public void setPageIndex(int pageIndex) {
    }
}
