// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/** Helpers of the formula and condition dialogs. */
public class FormulaEditHelper {
    private FormulaEditHelper() {
    }

    /** Appends a clicked tree node's id (a field key) to the text field, after a space. */
    public static void insertExpression(IFormView view, String treeKey, String fieldKey, String nodeId) {
        Object current = view.getModel().getValue(fieldKey);
        String text = current == null ? "" : current.toString();
        view.getModel().setValue(fieldKey, text.trim().isEmpty() ? nodeId : text + " " + nodeId);
    }
}
