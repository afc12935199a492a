// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A lookup list of the entity, in a modal dialog, picking one row or several. */
    public static ListShowParameter createShowListForm(String formId, boolean multi) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(multi);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
