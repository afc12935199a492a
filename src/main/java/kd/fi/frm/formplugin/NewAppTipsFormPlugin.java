/*
 * Always cancels opening the page and shows a localized message with the page's form name
 * inserted, telling the user where to open it in the standalone reconciliation app.
 */
package kd.fi.frm.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class NewAppTipsFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formName = ((FormShowParameter)e.getSource()).getFormName();
        String msg = ResManager.loadKDString("对账已独立发布新应用。请通过【应用 -> 财务云 -> 对账管理 -> %s】打开此页面。","NewAppTipsFormPlugin_0","fi-frm-formplugin",new Object[0]);
        msg = String.format(msg,formName);
        // Cancelling in preOpenForm stops the form from opening, and the cancel message is what
        // the user sees.
        e.setCancel(true);
        e.setCancelMessage(msg);
    }
}
