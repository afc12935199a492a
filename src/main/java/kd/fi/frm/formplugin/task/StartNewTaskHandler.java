/*
 * Relaunches a finished reconciliation from a task's stored fields by opening the matching
 * reconciliation form in a new main tab. FrmTaskFormPlugin and FrmTaskListPlugin each build one
 * instance per click and call startNewTask once, and all state is fixed at construction.
 * startNewTask first checks that the saved API parameters, plan, business system and period are
 * present and that the task is over. It shows a tip and stops at the first failed check. It then
 * picks the form from reconResultType and passes the saved paramModel.
 */
package kd.fi.frm.formplugin.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;

public class StartNewTaskHandler {

    /**
     * View used both for tips and to open the target form.
     */
    private final IFormView view;
    /**
     * JSON text whose paramModel object holds the saved reconciliation parameters and whose
     * optional glparam object holds ledger parameters.
     */
    private final Object apiParamTag;
    private final String batchNo;
    private final Long taskId;
    private final String reconResultType;

    private final DynamicObject period;
    private final DynamicObject bizApp;
    private final DynamicObject planModel;


    public StartNewTaskHandler(IFormView view, Object apiParamTag, String batchNo, Long taskId,
                               String reconResultType, DynamicObject period, DynamicObject bizApp,
                               DynamicObject planModel) {
        this.view = view;
        this.apiParamTag = apiParamTag;
        this.batchNo = batchNo;
        this.taskId = taskId;
        this.reconResultType = reconResultType;
        this.period = period;
        this.bizApp = bizApp;
        this.planModel = planModel;
    }

    public void startNewTask() {
        // The checks run in this order and only the first failure is reported.
        if (this.apiParamTag == null) {
            this.view.showTipNotification(ResManager.loadKDString("对账参数丢失,不能在对账任务页面重新发起对账。",
                    "StartNewTaskHandler_1", "fi-frm-formplugin"));
            return;
        }
        if (this.planModel == null) {
            this.view.showTipNotification(ResManager.loadKDString("对账任务未记录对账方案，不能重新发起对账。",
                    "StartNewTaskHandler_4", "fi-frm-formplugin"));
            return;
        }
        if (this.bizApp == null) {
            this.view.showTipNotification(ResManager.loadKDString("对账任务未记录业务系统，不能重新发起对账。",
                    "StartNewTaskHandler_5", "fi-frm-formplugin"));
            return;
        }
        if (this.period == null) {
            this.view.showTipNotification(ResManager.loadKDString("对账任务未记录对账期间，不能重新发起对账。",
                    "StartNewTaskHandler_6", "fi-frm-formplugin"));
            return;
        }
        // Text that is not valid JSON makes parseObject throw, and no tip is shown.
        JSONObject apiJsonObject = JSONObject.parseObject(this.apiParamTag.toString());
        JSONObject paramModelJsonObject = apiJsonObject.getJSONObject("paramModel");
        if (paramModelJsonObject == null) {
            this.view.showTipNotification(ResManager.loadKDString("对账参数丢失,不能在对账任务页面重新发起对账。",
                    "StartNewTaskHandler_1", "fi-frm-formplugin"));
            return;
        }

        //检查对账任务是否结束
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setBatchNo(this.batchNo);
        taskInfo.setId(this.taskId);
        boolean taskOver = TaskDao.isTaskOver(taskInfo);
        if (!taskOver) {
            this.view.showTipNotification(ResManager.loadKDString("对账任务还在进行中,请稍后再试。",
                    "StartNewTaskHandler_0", "fi-frm-formplugin"));
            return;
        }
        // Converted only after every check has passed.
        ReconciliationParamModel paramModel = paramModelJsonObject.toJavaObject(ReconciliationParamModel.class);
        FormShowParameter formShowParameter = new FormShowParameter();
        String formId = "";
        // "1" or "2" open frm_reconciliation_rst_fst; "3" opens frm_rec_detail with extra params;
        // "4" marks a task started through the interface and is refused below; any other value
        // leaves formId empty and is also refused.
        switch (this.reconResultType) {
            case "1":
            case "2":
                formId = "frm_reconciliation_rst_fst";
                break;
            case "3":
                formId = "frm_rec_detail";
                formShowParameter.setCustomParam("model", SerializationUtils.toJsonString(paramModel));

                String periodName = period.getString("name");
                // The business-side tip is the business system name followed directly by the
                // period name, and the ledger tip puts the period name into a localized template.
                formShowParameter.setCustomParam("ai_gldata3_bizrst_tip", String.format("%s%s", bizApp.getString("name"), periodName));
                formShowParameter.setCustomParam("ai_gldata3_glrst_tip", String.format(ResManager.loadKDString("总账%s", "ReconciliactionAssistResultFormPlugin_9", "fi-ai-formplugin"), periodName));
                formShowParameter.setCustomParam("planmodelid", planModel.getLong("id"));
                // Joins the ledger parameters' assgrpSet with commas in set iteration order, e.g.
                // two groups a and b give "a,b"; the result is empty when glparam is absent or the
                // set is empty.
                StringBuilder glassgrps = new StringBuilder();
                JSONObject objGlParam = apiJsonObject.getJSONObject("glparam");
                if (objGlParam != null) {
                    RelationDataParam3 glParam = objGlParam.toJavaObject(RelationDataParam3.class);
                    Set<Object> assgrpSet = glParam.getAssgrpSet();
                    if (assgrpSet != null && assgrpSet.size() > 0) {
                        for (Object assgrp : assgrpSet) {
                            if (glassgrps.length() > 0) {
                                glassgrps.append(",");
                            }
                            glassgrps.append(assgrp);
                        }
                    }
                }
                formShowParameter.setCustomParam("glassgrps", glassgrps.toString());
                break;
            case "4":
                formId = "api";
                break;
            default:
                break;
        }
        // Set only when reconResultType matched none of the cases.
        if ("".equals(formId)) {
            this.view.showTipNotification(ResManager.loadKDString("对账任务类型字段值不明确,不能确定进入哪个对账页面。",
                    "StartNewTaskHandler_2", "fi-frm-formplugin"));
            return;
        }
        if ("api".equals(formId)) {
            this.view.showTipNotification(ResManager.loadKDString("接口发起的对账请到业务系统重新触发。",
                    "StartNewTaskHandler_3", "fi-frm-formplugin"));
            return;
        }
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //添加参数
        formShowParameter.setCustomParam("model", SerializationUtils.toJsonString(paramModel));
        //发起新对账
        this.view.showForm(formShowParameter);
    }
}
