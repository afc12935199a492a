// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

/** Whom the answer to a confirm goes to: the callback id and the plug-in. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
