/*
 * Entry grid control that adds no behaviour to EntryGrid.
 */
package kd.fi.frm.formplugin;

import kd.bos.form.control.EntryGrid;

public class ReconDetailBigDataGridControl extends EntryGrid {

}
