/*
 * Limits the "org" F7 to the accounting organisations on which the user holds view permission for
 * gl_voucher. A new form defaults "org" to the current organisation, or to an accounting
 * organisation when the current one is not among them.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.enums.PermissonType;
import kd.fi.frm.common.util.AccSysUtil;
import kd.fi.frm.common.util.DapUtil;

public class AppHomeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "org")) {

            // This list becomes an "id in" filter on the F7, so only these organisations can be
            // picked.
            List<Long> acctOrgIds = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("id", QCP.in, acctOrgIds));


        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener has to be attached here, or beforeF7Select is never called for the org
        // field.
        OrgEdit org = (OrgEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultValue();
    }

    private void setDefaultValue() {
        long curOrgId = RequestContext.get().getOrgId();
        Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(curOrgId);
        Long orgId = curOrgId;
        //当前组织不在核算组织中时，默认取第一个核算组织
        if (!acctOrgs.contains(curOrgId) && acctOrgs.size() > 0) {
            orgId = acctOrgs.toArray(new Long[]{})[0];
        }
        this.getModel().setValue("org", orgId);

    }

}
