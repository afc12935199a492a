/*
 * Runs the reconciliation plan import dialog, which collects an accounting org, uploaded files and
 * a cover flag and returns them to the opener. Uploads from the attachment panel are merged into
 * the "files" field as a ";"-separated set of URLs. A change of org is checked against the orgs
 * allowed to create "ai_reconciliation_scheme" base data, and a disallowed org is reverted. OK
 * validates files and org, then returns the map from getReturnData. In cover mode this happens
 * only after the user answers Yes in a confirmation, which arrives through confirmCallBack.
 */
package kd.fi.frm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description 对账方案-导入-动态表单插件
 */
public class ReconciliationPlanImportPlugin extends AbstractFormPlugin implements UploadListener {

    public static final String BTN_OK = "btnok";
    /**
     * Field holding all uploaded file URLs of this dialog as one ";"-joined string.
     */
    public static final String FILES = "files";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
        // 附件
        AttachmentPanel filePanel = this.getControl("attachmentpanelap");
        filePanel.addUploadListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only changes of the org field are checked.
        if ("org".equals(name)) {

            long orgId = 0;
            // Only the first entry of the change set is examined.
            ChangeData changeData = e.getChangeSet()[0];
            Object orgObj = changeData.getNewValue();

            // Clearing the org (a null new value) is accepted without any check.
            if (orgObj != null) {
                orgId = ((DynamicObject) orgObj).getLong("id");
                String appid = AppMetadataCache.getAppInfo("frm").getId();
                // Orgs allowed to create base data of the scheme entity for the "frm" app. If the
                // chosen org is not among them, a tip is shown and the old value is restored.
                List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList("ai_reconciliation_scheme", appid);
                if (!createOrgs.contains(orgId)) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "当前组织不允许创建基础数据。", "ReconciliationPlanImportPlugin_3",
                            "bos-bd-formplugin"));
                    getModel().setValue("org", changeData.getOldValue());
                }
            }
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        //记录本次文件地址
        List<String> uploadFileUrls = this.getUploadFileUrls(evt);

        //合并已存储browse文件与上传文件附件信息
        String fieldValue = (String) getModel().getValue(FILES);
        // Starts empty, so a blank field adds nothing to the merge.
        String[] fieldValues = new String[]{};
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }
        // The set drops repeated URLs, so stored "a;b" plus an upload of "b" keeps two entries.
        // HashSet order is unspecified, so the joined string may list them in any order.
        Set<String> fileUrls = new HashSet<String>(uploadFileUrls.size() + fieldValues.length);
        for (String fileUrl : uploadFileUrls) {
            fileUrls.add(fileUrl);
        }
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(FILES, fieldValue);
    }

    private List<String> getUploadFileUrls(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<String>(evt.getUrls().length);
        for (Object url : evt.getUrls()) {
            // Each element of the event's URL array is a map; only its "url" entry is kept.
            fileUrls.add((String) ((Map) url).get("url"));
        }
        return fileUrls;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        // Only OK is registered in registerListener, so this key check covers every click handled
        // here.
        if (srcCtrl.getKey().equals(BTN_OK)) {
            this.doOK();
        }
    }

    private void doOK() {

        IDataModel model = this.getModel();
        String fileNames = (String) this.getModel().getValue(FILES);
        // Files are checked before org. The first failing check shows a tip and leaves the dialog
        // open.
        if (StringUtils.isBlank(fileNames)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传需要导入的模板文件(*.zip)。",
                    "ReconciliationPlanImportPlugin_0", "fi-ai-formplugin"));
            return;
        }

        DynamicObject orgDyo = (DynamicObject) model.getValue("org");
        if (orgDyo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择引入核算主体", "ReconciliationPlanImportPlugin_1",
                    "fi-ai-formplugin"));
            return;
        }

        boolean isCover = (boolean) model.getValue("iscover");
        // Cover import waits for confirmation. The callback id "cover" routes the answer to
        // confirmCallBack, and the dialog stays open until then.
        if (isCover) {
            this.getView().showConfirm(
                    ResManager.loadKDString("覆盖引入前，建议先引出备份之后再进行覆盖引入，请确认是否直接进行覆盖引入",
                            "ReconciliationPlanImportPlugin_2", "fi-ai-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("cover", this));
        } else {
            Map<String, Object> ret = this.getReturnData();
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }

    }

    /**
     * Rereads the model instead of taking values from doOK, because the confirm path calls this
     * later. The org is expected to be set, as doOK checks it first. Its primary key is what the
     * list plugin's doImport reads as a Long under "org".
     */
    private Map<String, Object> getReturnData() {
        Map<String, Object> ret = new HashMap<>();
        IDataModel model = this.getModel();
        String fileNames = (String) this.getModel().getValue(FILES);
        DynamicObject orgDyo = (DynamicObject) model.getValue("org");
        boolean isCover = (boolean) model.getValue("iscover");

        ret.put("org", orgDyo.getPkValue());
        ret.put("files", fileNames);
        ret.put("isCover", isCover);
        return ret;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes on the "cover" confirmation returns data; No leaves the dialog open for
        // changes.
        if ("cover".equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Map<String, Object> ret = this.getReturnData();
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

}
