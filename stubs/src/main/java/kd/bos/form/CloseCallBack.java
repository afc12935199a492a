// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.form;

import java.io.Serializable;

/** What the parent is told when a child form closes: the plug-in and the action id. */
public class CloseCallBack implements Serializable {
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
