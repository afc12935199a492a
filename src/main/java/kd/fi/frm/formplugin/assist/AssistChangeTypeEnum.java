package kd.fi.frm.formplugin.assist;

/**
 * 辅助属性变更
 */
public enum AssistChangeTypeEnum {

    /**
     * 辅助属性变更
     * 0： 无辅助属性
     * 1：属性无变化
     * 2：属性有变化
     */
    NO_ASSIST, NO_CHANGE, CHANGED;
}
