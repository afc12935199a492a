// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int millis);

    void showForm(FormShowParameter parameter);

    void close();

    String getEntityId();

    /** Another open page, by page id; the stand-in hands the page itself. */
    IFormView getViewNoPlugin(String pageId);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    /** Hands data to the parent; the parent's closedCallBack gets it when this form closes. */
    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void addCustomControls(String... keys);

    /** Makes controls built at run time known to the view. */
    void createControlIndex(java.util.List<kd.bos.form.control.Control> controls);

    /** Opens a URL in the browser: the stand-in records it as a download. */
    void openUrl(String url);

    /** Sends another view's pending actions with this one's response; the stand-in shows at once. */
    void sendFormAction(IFormView view);

    /** Downloads a file by its URL: the stand-in records it. */
    void download(String url);

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);
}
