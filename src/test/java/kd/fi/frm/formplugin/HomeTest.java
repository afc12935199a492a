/*
 * Drives the app home, the task list, a legacy menu form and the test_detaillog shells through a
 * Client. It also calls DapUtil and AccSysUtil directly to check which accounting orgs lie at or
 * below an org. JUnit creates a new instance for each test method by default, so each test gets
 * its own Client and logs in or opens what it needs itself.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.stub.Client;
import kd.bos.stub.Meta;
import kd.bos.stub.Page;
import kd.fi.frm.common.enums.PermissonType;
import kd.fi.frm.common.util.AccSysUtil;
import kd.fi.frm.common.util.DapUtil;

/** Area 1: the app home, the Shift+M keys, the legacy menu forms and the empty shells. */
class HomeTest {
    private final Client client = new Client(System.out);

    /**
     * Returns the client's page after the command, which for an open or list command is the page
     * just opened.
     */
    private Page open(String command) {
        client.execute(command);
        return client.getCurrent();
    }

    @Test
    void homeDefaultsToTheFirstAccountingOrgBelowTheCurrentOne() {
        client.execute("login 10 100");
        Page home = open("open frm_apphome");
        // Logged into org 100, the home picks 101, the first accounting org below it; logged into
        // 102, the org itself is kept.
        assertEquals(101L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
        client.execute("login 10 102");
        assertEquals(102L, ((DynamicObject) open("open frm_apphome").getModel().getValue("org")).getPkValue());
        // an org with no accounting org at or below it is kept
        client.execute("login 10 105");
        assertEquals(105L, ((DynamicObject) open("open frm_apphome").getModel().getValue("org")).getPkValue());
    }

    @Test
    void orgLookupOffersOnlyEnabledAccountingOrgs() {
        client.execute("login 10 100");
        Page home = open("open frm_apphome");
        client.execute("f7 org 104");
        // 104 lies below 100 as an accounting org, yet the lookup filter lists only 101 and 102,
        // so picking 104 is refused.
        assertTrue(home.getShown().contains("f7 org filter: [id in (101,102)]"));
        assertTrue(home.getShown().contains("f7 org: 104 cannot be picked"));
        client.execute("f7 org 102");
        assertEquals(102L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
    }

    @Test
    void accountingOrgsComeLevelByLevelFromTheOrgDown() {
        // The orgs come in the order 101, 102, 104. An accounting org counts itself, and org 103
        // has none at or below it.
        assertEquals(Arrays.asList(101L, 102L, 104L), Arrays.asList(DapUtil.getAcctOrgIncludeSelf(100L).toArray()));
        assertEquals(Arrays.asList(101L), Arrays.asList(DapUtil.getAcctOrgIncludeSelf(101L).toArray()));
        assertTrue(DapUtil.getAcctOrgIncludeSelf(103L).isEmpty());
        assertEquals(Arrays.asList(101L, 102L, 104L), AccSysUtil.getAcctOrgPkList("gl_voucher", true, PermissonType.VIEW));
    }

    @Test
    void shiftMRevealsTheControlsTheFormHides() {
        Page tasks = open("list frm_task");
        assertTrue(tasks.getShown().contains("action setShortCuts [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]"));
        assertTrue(tasks.getShown().contains("visible false: frmfunction,faparam,loadjarinfo,bar_recon"));
        // 16 and 77 are the key codes of Shift and M, which show the four hidden controls.
        client.execute("event shortCuts [16,77]");
        assertTrue(tasks.getShown().contains("visible true: frmfunction,faparam,loadjarinfo,bar_recon"));
        int shown = tasks.getShown().size();
        client.execute("event shortCuts [16,78]");
        // Shift with code 78 adds no shown line at all.
        assertEquals(shown, tasks.getShown().size());
    }

    @Test
    void legacyMenuFormDoesNotOpenAndPointsToTheNewApp() {
        client.execute("open ai_reconciliation_scheme");
        // The form closes while it opens, so the test reads the last page created from
        // Page.pages().
        Page legacy = Page.pages().get(Page.pages().size() - 1);
        assertTrue(legacy.isClosed());
        assertEquals("cancel: 对账已独立发布新应用。请通过【应用 -> 财务云 -> 对账管理 -> 对账方案】打开此页面。",
                legacy.getShown().get(0));
    }

    @Test
    void emptyShellsBehaveAsTheirHostBase() {
        Page list = open("list test_detaillog");
        // The list, the bill and a RecDetailDataProvider built directly all see the single row
        // with id 7.
        assertEquals(Arrays.asList("rows: 1", "row 0: id=7, billno=L7"), list.getShown());
        Page bill = open("open test_detaillog");
        // The bill's entry grid uses the ReconDetailBigDataGridControl class.
        assertTrue(bill.getControl("entryentity") instanceof ReconDetailBigDataGridControl);
        ListDataProvider provider = new RecDetailDataProvider();
        provider.setEntityType(Meta.form("test_detaillog").getType());
        assertEquals(7L, provider.getData(0, 10).get(0).getPkValue());
        // Unlike the legacy form, this shell stays open.
        assertFalse(bill.isClosed());
    }
}
