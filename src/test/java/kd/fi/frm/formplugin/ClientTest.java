package kd.fi.frm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Client;
import kd.bos.stub.Page;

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
