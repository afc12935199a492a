/*
 * Returns the dimension setup form's result to its caller: the configured rows and a text
 * describing them for display.
 */
package kd.fi.frm.common.model.mulassist;

import java.util.List;

/**
 * 维度配置界面的返回：配置行与显示描述
 */
public class MulassistArgs {
    private List<MulassistConfigModel> list;
    private String desc;

    public List<MulassistConfigModel> getList() {
        return list;
    }

    public void setList(List<MulassistConfigModel> list) {
        this.list = list;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
