package kd.fi.frm.common.model;

import kd.bos.algo.DataSet;

/**
 * 对账运行日志；本类不记录，分析模式下用 FrmAnalyzeLogger
 */
public class FrmLogger {

    public void log(String message) {
    }

    public void logDataSet(String title, DataSet dataSet) {
    }

    /** The text logged so far, or null when nothing is kept. */
    public String getLogs() {
        return null;
    }
}
