/*
 * Lets a form reveal hidden buttons with the shift+m shortcut. After data binding it registers a
 * keyUp shortcut with the client and hides the buttons whose keys are listed, comma-separated, in
 * the page cache under pageCacheShiftMBtn. A shortCuts custom event whose key list is exactly
 * "[16,77]" then makes those same buttons visible.
 */
package kd.fi.frm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShortCutFormPlugin extends AbstractFormPlugin {

    public static final String PAGE_CACHE_SHIFT_M_BTN = "pageCacheShiftMBtn";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Only this exact key string triggers the reveal; any other shortCuts event is
            // ignored.
            if ("[16,77]".equals(key)) {
                String btns = this.getPageCache().get(PAGE_CACHE_SHIFT_M_BTN);
                this.getView().setVisible(true, btns.split(","));
            }
        }
    }

    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        // The one-item shortcut array is wrapped in a further array to form the action argument.
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setShortCuts();
        String btns = this.getPageCache().get(PAGE_CACHE_SHIFT_M_BTN);
        this.getView().setVisible(false, btns.split(","));
    }
}
