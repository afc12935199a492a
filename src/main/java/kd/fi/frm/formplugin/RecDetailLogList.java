/*
 * List plugin with no handlers of its own that only gains the reconciliation form constants.
 */
package kd.fi.frm.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.frm.common.constant.ReconciliationFormConstant;

public class RecDetailLogList extends AbstractListPlugin implements ReconciliationFormConstant {

}
