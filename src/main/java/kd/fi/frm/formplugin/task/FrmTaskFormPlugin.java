/*
 * Fills in the derived values of a reconciliation task form after its data is bound. These are the
 * elapsed-time text of the header, of each plan entry row and of each rule entry row, plus the
 * percent of a running task taken from the application cache. Every such write happens between
 * beginInit and endInit and is followed by setDataChanged(false), so computed values are not
 * treated as user edits. Clicking a plan row recomputes the rule rows' times. The bar_recon
 * toolbar item passes the task's stored fields to StartNewTaskHandler to launch a new
 * reconciliation.
 */
package kd.fi.frm.formplugin.task;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener( EventObject e) {
        super.registerListener(e);
        // Model and view are captured here so the anonymous listener can use them when a plan row
        // is clicked later.
        EntryGrid planEntry =this.getControl("planentry");
        IDataModel model=this.getModel();
        IFormView view=this.getView();
        planEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                //单行联动
                getModel().beginInit();
                // Only the rule entry is recomputed; a missing begin or end counts as the current
                // time, so an unfinished rule row shows the time elapsed up to the click.
                calculateEntrySpendTime("ruleentry", "detailbegin", "detailend", "detaitime");
                getModel().endInit();
                view.updateView("ruleentry");
                // Marks the model unchanged again so the recomputed text does not count as a
                // modification.
                model.setDataChanged(false);
            }

        });
        // Without this registration itemClick would not receive clicks from the tbmain toolbar.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Init mode lets the computed fields be written without the change handling of normal
        // edits; the panels are refreshed explicitly afterwards.
        this.getModel().beginInit();
        calculateSpendTime(this.getModel().getDataEntity(), "begintime", "endtime", "timespentdesc");
        calculateEntrySpendTime("planentry", "entrybegin", "entryend", "entrytime");
        calculateEntrySpendTime("ruleentry", "detailbegin", "detailend", "detaitime");
        updatePercent();
        this.getModel().endInit();

        // Refreshes each panel whose fields were written above so the new values appear on screen.
        this.getView().updateView("fs_baseinfo");
        this.getView().updateView("planentry");
        this.getView().updateView("ruleentry");
        this.getView().updateView("task_detail");

        this.getModel().setDataChanged(false);
    }

    /**
     * Applies calculateSpendTime to every row of the named entry; a null or empty entry is left
     * untouched.
     */
    private void calculateEntrySpendTime(String entryName, String beginField, String endField, String spendField) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryName);
        if (entryRows == null || entryRows.size() == 0) {
            return;
        }

        for (DynamicObject entryRow : entryRows) {
            calculateSpendTime(entryRow, beginField, endField, spendField);
        }
    }

    /**
     * Writes DateUtil.getPeriodStr(begin, end) into spendField, taking the current time for a
     * missing begin or end; a row with a begin but no end shows the time elapsed so far, and a row
     * with neither gets a period near zero.
     */
    private void calculateSpendTime(DynamicObject dynamicObject, String beginField, String endField, String spendField) {
        Date startTime;
        if (dynamicObject.getDate(beginField)!=null) {
            startTime = dynamicObject.getDate(beginField);
        } else{
            startTime = new Date();
        }
        Date endTime;
        if (dynamicObject.getDate(endField)!= null) {
            endTime = dynamicObject.getDate(endField);
        } else{
            endTime = new Date();
        }
        dynamicObject.set(spendField, DateUtil.getPeriodStr(startTime, endTime));
    }

    private void updatePercent() {
        // String.valueOf turns a null status into the text "null", which matches no status, so
        // only a task whose status is DOING gets a cached percent.
        String taskStatus = String.valueOf(this.getModel().getValue("taskstatus"));
        if (TaskStatusEnum.DOING.getValue().equals(taskStatus)) {
            String taskId = String.valueOf(this.getModel().getValue("id"));
            String batchNo = String.valueOf(this.getModel().getValue("batchno"));
            if(batchNo==null||taskId==null) {
                return;
            }
            // The cache is keyed by batch number and task id; when nothing is cached the stored
            // percent stays as loaded.
            String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo, taskId);
            if (StringUtils.isEmpty(cacheTaskStr)) {
                return;
            }
            // The cached entry is a Base64-serialized TaskInfo whose percent replaces the form's
            // value.
            TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(cacheTaskStr);
            Integer taskPercent = cacheTaskInfo.getPercent();
            this.getModel().setValue("percent", taskPercent);
        }
    }

    @Override
    public void itemClick( ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        // Only bar_recon is handled here; other items fall through to the base class.
        if ("bar_recon".equals(key)) {
            this.startNewTask();
        }
    }

    /**
     * 发起新的对账任务
     */
    private void startNewTask() {
        IDataModel model = this.getModel();
        // These may be null; StartNewTaskHandler checks each one and tells the user which is
        // missing.
        DynamicObject reconPlan = (DynamicObject) model.getValue("reconplan");
        DynamicObject bizApp = (DynamicObject) model.getValue("bizapp");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // Long.parseLong throws NumberFormatException if the id value is not numeric text.
        StartNewTaskHandler startNewTaskHandler = new StartNewTaskHandler(this.getView(), model.getValue("apiparam_tag"),
                String.valueOf(model.getValue("batchno")), Long.parseLong(String.valueOf(model.getValue("id"))),
                String.valueOf(model.getValue("reconresulttype")), period, bizApp, reconPlan);
        startNewTaskHandler.startNewTask();
    }
}
