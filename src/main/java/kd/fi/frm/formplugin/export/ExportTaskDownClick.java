/*
 * Handles a click on the background entry of the difference-detail export job. It first looks the
 * task up. If the task has ended, it clears the entry and shows a message in the main view.
 * Otherwise it reopens a modal progress form inside the page that launched the task. That form
 * receives the job's app id, the JSON of the job form info and the task id as custom parameters,
 * plus the job's close callback, so closing it reaches the same callback the job was dispatched
 * with.
 */
package kd.fi.frm.formplugin.export;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;
import kd.bos.util.StringUtils;

public class ExportTaskDownClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            //任务已经结束，可以在此处打开结果查看界面
            e.setClearTask(true);
            this.getMainView().showMessage(
                    ResManager.loadKDString( "任务已经结束，可以在此处打开结果查看界面", "ExportTaskDownClick_1", "fi-frm-formplugin" ));
        } else {
            // The parent view is the page that started the task; when it has been closed there is
            // no page to host the progress form, so only a message is shown.
            if ( parentView == null ) {
                this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面","ExportTaskDownClick_2",
                        "fi-fea-formplugin",new Object[0])
                );
            }else {
                showProgressForm(parentView);
            }
        }
    }

    /**
     * Adds nothing to the base behaviour; it only delegates.
     */
    @Override
    public void itemClick(ItemClickEventArgs e) {
        super.itemClick(e);
    }



    /**
     * 显示自定义任务进度条页面
     */
    private void showProgressForm(IFormView view) {
        //检测是否已经存在进度条页面
        if (isExistProgressForm()) {
            // Returning here keeps repeated clicks from stacking a second progress form on one
            // already open.
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The job caption replaces the form's default caption only when it is not blank.
        if (!StringUtils.isBlank(getJobFormInfo().getCaption())) {
            showParameter.setCaption(getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        //JobFormInfo中的内容需要传递到进度页面
        String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        //任务ID
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        //任务关闭回调函数
        showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form was shown on the parent view, so the parent view's pending actions are sent out
        // through the main view's response.
        this.getMainView().sendFormAction(view);
        //设置进度条的唯一标识
        this.setProgressPageId(showParameter.getPageId());
    }
}
