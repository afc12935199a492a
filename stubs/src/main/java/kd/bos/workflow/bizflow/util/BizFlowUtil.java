// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.workflow.bizflow.util;

import kd.bos.form.IFormView;

public class BizFlowUtil {
    /** Shows the documents linked to a bill, as the host's relation view does: the stand-in records the request. */
    public static void showBillRelation(IFormView view, String entity, Object billId) {
        ((kd.bos.stub.Page) view).show("relation of " + entity + " " + billId);
    }
}
