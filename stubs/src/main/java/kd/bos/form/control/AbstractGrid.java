// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form.control;

/** A grid of an entry: its selected rows. */
public class AbstractGrid extends kd.bos.form.container.Container {
    private final EntryState entryState = new EntryState();

    public EntryState getEntryState() {
        return entryState;
    }

    public void setColumnProperty(String field, String property, Object value) {
        ((kd.bos.stub.Page) getView()).show("column " + getKey() + "." + field + " " + property + " = " + value);
    }

    /** The rows ticked and the focused one. */
    public static class EntryState {
        private int[] selectedRows = new int[0];
        private int focusRow = -1;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }
    }
}
