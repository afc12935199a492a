package kd.fi.frm.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 任务布局列表插件
 */
public class FrmTaskLayoutListPlugin extends AbstractListPlugin {
}
