package kd.fi.frm.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Client;
import kd.bos.stub.Page;
import kd.bos.stub.Store;

/** What the area tests share: a client to drive pages and ways to read what the pages showed. */
abstract class ClientTest {
    protected final Client client = new Client(System.out);

    /** Runs the commands and returns the page the client is on. */
    protected Page run(String... commands) {
        for (String command : commands) {
            client.execute(command);
        }
        return client.getCurrent();
    }

    /** The message of the business exception a command raises, or null. */
    protected String message(String command) {
        try {
            client.execute(command);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * The bill side of the 2003 row (plan row 93011) in org 101's ARAPP summary, run while the
     * first row of rule 9101 has the condition; the rule is put back after.
     */
    protected BigDecimal billSideOfTheAccountRowWith(String condition) {
        DynamicObject stored = Store.reference("frm_recdatarule", 9101L);
        try {
            run("login 10 101", "open frm_recdatarule pk=9101", "click datafilterdesc 0", "set fexpression " + condition,
                    "click btnok", "op save", "close");
            Page summary = run("open frm_reconciliation_index", "set ignoreresult true", "f7 bizapps ARAPP", "click buttonap", "wait 20");
            for (DynamicObject row : summary.getModel().getEntryEntity("entryentity")) {
                if ("93011".equals(String.valueOf(row.get("plandetailid")))) {
                    return row.getBigDecimal("debitamount_app");
                }
            }
            return null;
        } finally {
            Store.save(stored);
        }
    }

    protected static boolean showed(Page page, String line) {
        return page.getShown().contains(line);
    }

    protected static boolean showedStart(Page page, String start) {
        return page.getShown().stream().anyMatch(line -> line.startsWith(start));
    }

    protected static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }
}
