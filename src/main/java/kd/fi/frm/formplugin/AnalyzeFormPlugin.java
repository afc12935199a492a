/*
 * When "confirm" is clicked, this plugin collects six model values into a map and returns that map
 * to the parent as a JSON string. It then closes the form.
 */
package kd.fi.frm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description：分析表单插件
 */
public class AnalyzeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"confirm"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        // The key is matched case-insensitively.
        if ("confirm".equalsIgnoreCase(key)) {
            Map<String, Object> ret = new HashMap<>();
            ret.put("billid", this.getModel().getValue("billid"));
            ret.put("voucherid", this.getModel().getValue("voucherid"));
            ret.put("plandetailid", this.getModel().getValue("plandetailid"));
            ret.put("ruleids", this.getModel().getValue("ruleids"));
            ret.put("cachedatasetid", this.getModel().getValue("cachedatasetid"));
            // printDataSet is sent as its toString form, so it must be non-null; the other values
            // go in unchanged.
            ret.put("printDataSet", this.getModel().getValue("printDataSet").toString());
            this.getView().returnDataToParent(SerializationUtils.toJsonString(ret));
            this.getView().close();
        }

    }
}
