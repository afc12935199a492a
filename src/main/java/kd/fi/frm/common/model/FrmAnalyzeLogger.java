/*
 * Collects log lines in memory for analyze mode. Each message goes on its own line, and with
 * printing on every row of a logged data set follows its title.
 */
package kd.fi.frm.common.model;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 分析模式的运行日志：记录文字，开启打印时也记录数据集的行
 */
public class FrmAnalyzeLogger extends FrmLogger {
    private final StringBuilder logs = new StringBuilder();
    private boolean printDataSet;

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    /**
     * Every method locks this logger, so lines from concurrent calls never split inside one
     * message or one data set's rows.
     */
    @Override
    public synchronized void log(String message) {
        logs.append(message).append(System.lineSeparator());
    }

    /** Reads the data set to its end when printing is on; each row is one line. */
    @Override
    public synchronized void logDataSet(String title, DataSet dataSet) {
        log(title);
        // The title is logged even when printing is off or the data set is null.
        if (!printDataSet || dataSet == null) {
            return;
        }
        Iterator<Row> rows = dataSet.iterator();
        while (rows.hasNext()) {
            log(String.valueOf(rows.next()));
        }
    }

    @Override
    public synchronized String getLogs() {
        return logs.toString();
    }
}
