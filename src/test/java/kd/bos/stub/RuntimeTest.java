/*
 * Drives a Client with text commands and checks two rules of the form runtime. First, opening a
 * form calls the plug-in events in a fixed order and reports no change made during init. Second,
 * reading an entry field without a row index does not give the row that was just set by index.
 */
package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** The form runtime that every job rests on: the host's event order and the model's changes. */
class RuntimeTest {

    @Test
    void opensWithEventsInHostOrderAndFiresChangesOutsideInit() {
        // EVENTS is static, so events left by earlier tests must go before the open is checked.
        EventRecorder.EVENTS.clear();
        Client client = new Client(System.out);
        client.execute("open test_events");
        assertEquals(Arrays.asList("initialize", "registerListener", "preOpenForm", "afterCreateNewData",
                "beforeBindData", "afterBindData"), EventRecorder.EVENTS);

        EventRecorder.EVENTS.clear();
        client.execute("set amount 7");
        client.execute("set org 101");
        client.execute("click btnok");
        // The old value of amount is 5, set in afterCreateNewData inside init, which raised no
        // event of its own. The org value is shown with its name after the id.
        assertEquals(Arrays.asList("propertyChanged amount 5->7", "propertyChanged org null->101 华东公司", "click"),
                EventRecorder.EVENTS);
        assertTrue(client.getCurrent().getShown().contains("value amount = 7"));
    }

    @Test
    void entryFieldsFollowTheFocusedRow() {
        Client client = new Client(System.out);
        client.execute("open test_events");
        Page page = client.getCurrent();
        page.getModel().createNewEntryRow("entryentity");
        page.getModel().createNewEntryRow("entryentity");
        page.getModel().setValue("qty", 3, 1);
        DynamicObject second = page.getModel().getEntryRowEntity("entryentity", 1);
        assertEquals(3, second.getInt("qty"));
        // Row 1 holds 3, but a read without a row index returns 0, so it does not come from row 1.
        assertEquals(0, page.getModel().getValue("qty"));
        assertTrue(page.getShown().contains("value qty[1] = 3"));
    }
}
