/*
 * Adds only the afterWrite step to its parent, and every other part of the run is inherited
 * unchanged.
 */
package kd.fi.frm.mservice.impl.detail;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.mservice.gldata.DetailDataFormat;

/**
 * 明细对账（多数据模式，参数 frm_detail_dapmul）：同 ReconciliationDetailService，引出时由任务自己生成
 * 文件，放在任务缓存的 任务 id + ".detail.export" 下，引出任务从那里取
 */
public class ReconDetailService extends ReconciliationDetailService {

    public ReconDetailService(ReconciliationParamModel paramModel, RelationDataParam3 glParam) {
        super(paramModel, glParam);
    }

    @Override
    protected void afterWrite(String taskId, String batchNo, Long planId, Long currencyId) {
        // Runs that are not exports keep the parent's result as it is.
        if (!glParam.isExport()) {
            return;
        }
        DataSet rows = DetailDataFormat.getExportDataSet(true, taskId, batchNo, planId, paramModel, glParam.isShowAll());
        // Without the stored rows there is nothing to export, so the task fails with the localized
        // error instead of writing an empty file.
        if (rows == null) {
            throw new IllegalStateException(ResManager.loadKDString("差异明细数据丢失，不能引出。", "ReconDetailService_0",
                    "fi-frm-mservice"));
        }
        String url = DetailExportWriter.write(rows, currencyId);
        // The URL is cached under the batch, keyed by the task id plus DetailDataFormat.EXPORT.
        AppCacheHelper.putTaskCache(batchNo, taskId + DetailDataFormat.EXPORT, url);
    }
}
