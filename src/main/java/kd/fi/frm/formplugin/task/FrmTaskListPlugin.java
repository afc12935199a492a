/*
 * Drives the reconciliation task list. It installs FrmTaskProvider so each page of rows gets
 * elapsed-time and progress values. It also routes four toolbar items: the function list, the
 * parameter list, the plugin jar's manifest, and a relaunch of the single selected task. The
 * relaunch reloads the task's fields by primary key before building a StartNewTaskHandler, so the
 * handler receives the same kinds of values the task form passes. The manifest view finds the
 * class file through the class loader and reports nothing when the class is found in no location
 * or in several.
 */
package kd.fi.frm.formplugin.task;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 对账任务列表
 **/
public class FrmTaskListPlugin extends AbstractListPlugin {
    @Override
    public void beforeCreateListDataProvider( BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping in FrmTaskProvider makes every page the list fetches pass through its time and
        // percent calculation.
        args.setListDataProvider(new FrmTaskProvider());
    }

    @Override
    public void afterCreateNewData( EventObject e) {
        super.afterCreateNewData(e);
        // Records the same four item keys that itemClick handles, comma-separated, in the page
        // cache under pageCacheShiftMBtn.
        this.getView().getPageCache().put("pageCacheShiftMBtn", "frmfunction,faparam,loadjarinfo,bar_recon");
    }

    @Override
    public void itemClick( ItemClickEvent evt) {
        // Each known key maps to one action; any other key does nothing here.
        final String key = evt.getItemKey();
        if ("frmfunction".equals(key)) {
            this.showFrmFunction();
        } else if ("faparam".equals(key)) {
            this.showFaParam();
        } else if ("loadjarinfo".equals(key)) {
            this.showJarInfo();
        } else if ("bar_recon".equals(key)) {
            this.startNewTask();
        }
    }

    /**
     * 查看当前插件的jar包信息
     */
    private void showJarInfo() {
        // A null manifest, meaning the jar could not be determined, is reported as the text "Jar
        // info is null" instead of failing.
        Manifest jarManifest = getJarManifest(this.getClass());
        String message = "";
        if (jarManifest != null) {
            Attributes mainAttributes = jarManifest.getMainAttributes();
            StringBuilder stringBuilder = new StringBuilder();
            // Each main attribute becomes one line of key, colon and value ended by CRLF, for
            // example "Manifest-Version:1.0".
            for (Map.Entry<Object, Object> entry : mainAttributes.entrySet()) {
                stringBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append("\r\n");
            }
            message = stringBuilder.toString();
        } else {
            message = "Jar info is null";
        }
        // The text and caption are passed as the errorMsg and title custom params of
        // bos_operationresult, opened as a modal dialog.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("errorMsg", message);
        customParams.put("title", "Jar info");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_operationresult");
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setShowTitle(false);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the manifest of the jar that holds clazz, or null when the class file is found in no
     * location, in more than one, or outside a jar; an IOException is rethrown as a KDBizException
     * carrying its message.
     */
    private Manifest getJarManifest(Class<?> clazz) {
        //同名的class可能存在于多个jar包中，此时无法确定来源，不返回信息
        ArrayList<URL> resourceUrls = new ArrayList<>();
        ClassLoader classLoader = clazz.getClassLoader();
        // Converts the class name to its resource path, e.g.
        // kd.fi.frm.formplugin.task.FrmTaskListPlugin becomes
        // kd/fi/frm/formplugin/task/FrmTaskListPlugin.class.
        String sourceName = clazz.getName().replace('.', '/').concat(".class");
        try {
            // getResources returns every location of that path visible to the loader, which is
            // what allows duplicates to be counted.
            Enumeration<URL> resources = classLoader.getResources(sourceName);
            while (resources.hasMoreElements()) {
                resourceUrls.add(resources.nextElement());
            }
            if (resourceUrls.size() > 1) {
                return null;
            }
            if (resourceUrls.size() <= 0) {
                return null;
            }
            URL url = resourceUrls.get(0);
            //获取资源
            URLConnection urlConnection = url.openConnection();
            // A class loaded from a directory yields a file URL whose connection is not a
            // JarURLConnection, so there is no jar manifest to show.
            if (!(urlConnection instanceof JarURLConnection)) {
                return null;
            }
            JarURLConnection jarUrl = (JarURLConnection) urlConnection;
            JarFile jarFile = jarUrl.getJarFile();
            // The manifest is read before the jar file is closed.
            Manifest manifest = jarFile.getManifest();
            jarFile.close();
            return manifest;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void showFrmFunction() {
        // Opens the frm_function list in a new main tab.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("frm_function");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    private void showFaParam() {
        // Opens the fa_billparam list in a new main tab with fixed bizcloud and bizapp custom
        // params.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fa_billparam");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("bizcloud", "83bfebc8000002ac");
        showParameter.setCustomParam("bizapp", "1VUEMJU4W57X");
        this.getView().showForm(showParameter);
    }

    /**
     * 重新发起对账任务
     */
    private void startNewTask() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Exactly one selected row is required; none or several shows a tip and nothing is
        // launched.
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行对账任务，再发起重新对账。",
                    "FrmTaskListPlugin_0", "fi-frm-formplugin"));
            return;
        }

        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        // Only the seven fields the handler consumes are loaded.
        String selectFields = "apiparam_tag,batchno,id,reconresulttype,period,bizapp,reconplan";
        // The task is loaded again by primary key because the list row may be stale; a null result
        // means the task no longer exists.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("frm_task", selectFields, new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        if (task == null) {
            this.getView().showTipNotification(ResManager.loadKDString("对账任务已被删除，请刷新页面后重试。",
                    "FrmTaskListPlugin_1", "fi-frm-formplugin"));
            return;
        }
        // The arguments follow the same order as in FrmTaskFormPlugin, but here they come from the
        // freshly loaded record instead of the open form.
        StartNewTaskHandler startNewTaskHandler = new StartNewTaskHandler(this.getView(), task.get("apiparam_tag"),
                task.getString("batchno"), task.getLong("id"), task.getString("reconresulttype"),
                task.getDynamicObject("period"), task.getDynamicObject("bizapp"), task.getDynamicObject("reconplan"));
        startNewTaskHandler.startNewTask();
    }
}
