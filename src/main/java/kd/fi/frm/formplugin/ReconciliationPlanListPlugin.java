/*
 * Drives the reconciliation plan list. It limits business-app choices in the filter panel and
 * column filter to ReconciliationUtil.getAppIds and hides records whose "bak" flag is true. Export
 * writes the selected plans through ReconciliationFileUtil.exportPlan into a per-account, per-user
 * folder under the user home. The resulting file is put in the temp file cache and its URL opened,
 * then the folder is deleted. Import opens the modal "frm_recplan_impor" form, whose org, files
 * and cover flag come back in closedCallBack and are fed to uploadRule one file URL at a time. Two
 * further toolbar keys call upgrade services.
 */
package kd.fi.frm.formplugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.frm.common.util.ReconciliationFileUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * 对账方案列表插件
 *
 */
public class ReconciliationPlanListPlugin extends AbstractListPlugin {
    private final static Log logger = LogFactory.getLog(ReconciliationPlanListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 过滤器插件
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The filter container may be absent from the list layout, hence the null check.
        if (null != filterContainer) {
            filterContainer.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
                public void beforeF7Select(BeforeFilterF7SelectEvent e) {
                    String field = e.getFieldName();
                    // Any F7 field under the "bizapp." path is restricted to the ids returned by
                    // ReconciliationUtil.getAppIds.
                    if (field.startsWith("bizapp.")) {
                        e.getQfilters().add(new QFilter("id", "in", ReconciliationUtil
                                .getAppIds()));
                    }
                }
            });
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The same app-id restriction is applied to the column header filter of the business-app
        // name.
        if ("bizapp.name".equals(args.getFieldName())) {
            QFilter filter = new QFilter("id", "in", ReconciliationUtil.getAppIds());
            args.getQFilters().add(filter);
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores the item keys of the two service buttons handled in itemClick under
        // ShortCutFormPlugin.PAGE_CACHE_SHIFT_M_BTN.
        this.getView().getPageCache().put(ShortCutFormPlugin.PAGE_CACHE_SHIFT_M_BTN,
                "schemeupgrade,useorgrepair");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // Toolbar keys not listed here are ignored.
        if ("export".equals(key)) {
            this.export();
        } else if ("import".equals(key)) {
            this.uploadFileAndImport();
        } else if ("schemeupgrade".equals(key)) {
            // Calls the named service method in the "fi"/"frm" scope with four empty string
            // arguments; its result is not used here.
            DispatchServiceHelper.invokeBizService("fi", "frm",
                    "ReconPlanDataRuleIdUpgradeService", "afterExecuteSqlWithResult",
                    new Object[]{"", "", "", ""});
        } else if ("useorgrepair".equals(key)) {
            DispatchServiceHelper.invokeBizService("fi", "frm",
                    "SchemeUseOrgUpgradeService", "afterExecuteSqlWithResult",
                    new Object[]{"", "", "", ""});
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added on top of the base filters, so records with "bak" set to true never appear in the
        // list.
        e.getQFilters().add(new QFilter("bak", "=", false));
    }

    private void uploadFileAndImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("frm_recplan_impor");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The action id "import" is what closedCallBack matches when the modal form closes with
        // its return data.
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without returning data gives null, which doImport ignores.
        if ("import".equals(closedCallBackEvent.getActionId())) {
            this.doImport((Map<String, Object>) closedCallBackEvent.getReturnData());
        }
    }

    private void doImport(Map<String, Object> importData) {

        if (importData == null) {
            return;
        }
        String importFile = (String) importData.get("files");
        if (StringUtils.isBlank(importFile)) {
            return;
        }
        // The import dialog returns its URLs joined by ";". Each URL is imported on its own, and
        // each shows its own error dialog or success notification.
        String[] fileUrls = StringUtils.split(importFile, ";");
        Long orgId = (Long) importData.get("org");
        boolean isCover = (boolean) importData.get("isCover");
        logger.info("对账引入方式，是否覆盖 = {}", isCover);
        for (String fileUrl : fileUrls) {
            // The result's "ERROR" list, when non-empty, is shown as one message per line in an OK
            // dialog. A missing or empty list counts as success.
            Map<String, List<String>> result = ReconciliationFileUtil.uploadRule(fileUrl, orgId, isCover);
            List<String> errMessage = result.get("ERROR");
            if (errMessage != null && errMessage.size() > 0) {
                StringBuilder sbError = new StringBuilder();
                for (String error : errMessage) {
                    sbError.append(error).append('\n');
                }
                this.getView().showConfirm(sbError.toString(), MessageBoxOptions.OK);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("引入成功",
                        "ReconciliationPlanListPlugin_0", "fi-ai-formplugin"));
            }
        }

    }

    private void export() {
        BillList billList = this.getControl("BillListAp");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的方案",
                    "ReconciliationPlanListPlugin_1", "fi-ai-formplugin"));
            return;
        }

        // Primary keys of the selected rows, with duplicates removed by the set.
        Set<Long> selectIds = new HashSet<>();
        for (ListSelectedRow row : selectedRows) {
            selectIds.add((Long) row.getPrimaryKeyValue());
        }
        // The folder name joins account id and user id with no separator, so account "A" and user
        // 7 give a folder named "A7".
        String userHome = System.getProperty("user.home");
        String localPath = userHome + File.separator + "KINGDEEDOWNLOAD" + File.separator
                + RequestContext.get().getAccountId() + RequestContext.get().getUserId();

        // The path is split into parent and name for File. mkdirs creates the folder and any
        // missing parents.
        File file = new File(FilenameUtils.getFullPath(localPath), FilenameUtils.getName(localPath));
        if (!file.exists()) {
            file.mkdirs();
        }
        // The result carries either an "error" message, which stops the export with a tip, or the
        // "fileName" of the written export file.
        Map<String, String> result = ReconciliationFileUtil.exportPlan(localPath, selectIds);
        String errMessage = result.get("error");
        if (StringUtils.isNotBlank(errMessage)) {
            this.getView().showTipNotification(errMessage);
            return;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(FilenameUtils.getFullPath(result.get("fileName"))
                    + FilenameUtils.getName(result.get("fileName"))));
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(selectIds.iterator().next() + ".zip", in, 5000);
            this.getView().openUrl(url);
        } catch (FileNotFoundException e) {
            deleteKd(file);
            this.getView().showTipNotification(e.getMessage());
            return;
        } finally {
            // The stream is closed on both the success and failure paths; errors from close are
            // swallowed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
        }
        //删除本地文件和路径
        deleteKd(file);
        // 导出成功
        this.getView().showSuccessNotification(
                ResManager.loadKDString("导出成功", "ReconciliationPlanListPlugin_2", "fi-ai-formplugin"), 5000);
    }

    //删除文件函数
    public static void deleteKd(File file) {
        // If the plain delete fails on a directory, its children are deleted, recursing into
        // subdirectories whose own delete fails, and then the directory itself.
        if (!file.delete()) {
            if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                // Children that delete directly are done. A child that fails and is a directory
                // goes through deleteKd itself before this directory is deleted again below.
                for (int i = 0; i < fileList.length; i++) {
                    File delfile = fileList[i];
                    if (!delfile.delete()) {
                        if (delfile.isDirectory()) {
                            deleteKd(fileList[i]);
                        }
                    }
                }
                file.delete();
            }
        }
    }

}
