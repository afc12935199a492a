/*
 * Drives the plan bill frm_reconciliation_scheme and the forms it opens through client commands.
 * It covers the default org, book and account table, the lookups and their filters, and the data
 * rule with the dimension columns it draws. It covers the dimension, filter and business-dimension
 * dialogs, which write JSON tags back to a plan row, and the save checks. It also covers the
 * plan-entry picker, the amount-type bill and the dimension picker. Most tests start from newPlan,
 * a new plan of org 101 whose app ARAPP brings data rule 9101 and its two mapped columns with it.
 */
package kd.fi.frm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueTextItem;
import kd.bos.list.F7SelectedList;
import kd.bos.stub.Page;
import kd.bos.stub.Store;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationUtil;

/** Area 2: the plan bill, its dimension dialogs, the plan-entry picker and the amount types. */
class PlanTest extends ClientTest {
    /** A new plan of org 101 for app ar, opened from the plan list. */
    private Page newPlan() {
        // After ARAPP is picked, the plan already holds rule 9101, as
        // pickedDataRuleRebuildsTheDimensionColumns checks.
        return run("login 10 101", "list frm_reconciliation_scheme", "op new", "f7 bizapp ARAPP");
    }

    @Test
    void newPlanTakesTheOnlyAccountBookOfItsOrg() {
        // A new plan of org 101 gets book type 1 and account table 1 without any pick.
        Page plan = run("login 10 101", "list frm_reconciliation_scheme", "op new");
        assertEquals(101L, pk(plan.getModel().getValue("useorg")));
        assertEquals(1L, pk(plan.getModel().getValue("booktype")));
        assertEquals(1L, pk(plan.getModel().getValue("accounttable")));
        // Clearing the book type and setting it again refills the account table.
        run("set accounttable null", "set booktype null", "set booktype 1");
        assertEquals(1L, pk(plan.getModel().getValue("accounttable")));
        // the root org has no account book
        Page root = run("login 10 100", "list frm_reconciliation_scheme", "op new");
        assertNull(root.getModel().getValue("booktype"));
    }

    @Test
    void savedPlanDrawsItsDimensionsAndRefreshesOldAccounts() {
        Page plan = run("login 10 101", "open frm_reconciliation_scheme pk=9301");
        // Opening a saved plan draws the columns of the modularentryentity grid, including
        // basedata0 and assistanttext0 with their business-filter captions.
        assertTrue(showed(plan, "invoke modularentryentity.createGridColumns columns: #, accounts 科目, balancedc1 账面方向, "
                + "amounttype 取数类型, assistfilter 业务过滤, basedata0 业务过滤:客户, assistanttext0 业务过滤:客户分类, "
                + "viewdetail 查看明细, balancebasis1 余额依据"));
        // Once the plan is saved, its book type, account table and app are disabled.
        assertTrue(showed(plan, "enable false: booktype,accounttable,bizapp"));
        // the row's account 2016 is an old version of 2203; the current one is 2006
        assertEquals(2006L, pk(plan.getModel().getValue("tab1_account", 0)));
    }

    @Test
    void lookupsOfferTheOrgsAccountsTheAppsAndTheAppsAmountTypes() {
        Page plan = newPlan();
        run("f7 accounts 2016 0", "f7 amounttype 9201 0");
        // The account lookup filters on the account table, on org 101 and its parent 100, and on
        // the 2999 end date, so the old account 2016 is refused.
        assertTrue(showed(plan, "f7 accounts filter: [accounttable = 1, createorg in (101,100), enddate = "
                + "'2999-12-31 00:00:00']"));
        assertTrue(showed(plan, "f7 accounts: 2016 cannot be picked"));
        assertTrue(showed(plan, "f7 bizapp filter: [id in ('ARAPP','APAPP','83bfebc800001aac','FRMAPP','BDAPP')]"));
        // ARAPP's amount types are offered by amount-type bill 9200.
        assertTrue(showed(plan, "f7 amounttype filter: [amounttype.id = 9200]"));
        // an app without amount types is matched by its number
        run("f7 bizapp BDAPP", "f7 amounttype1 9201 0");
        assertTrue(showed(plan, "f7 amounttype1 filter: [amounttype.bizapp.number = 'bd']"));
        // dimension rows offer only accounts that check every chosen dimension
        run("f7 bizapp ARAPP", "set mulassist2info_tag [{\"assistId\":\"3002\"}] 0", "f7 assistacct 2003 0");
        // Choosing dimension 3002 narrows the accounts to 2004 and 2005.
        assertTrue(showed(plan, "f7 assistacct filter: [accounttable = 1, createorg in (101,100), enddate = "
                + "'2999-12-31 00:00:00', id in (2004,2005)]"));
    }

    @Test
    void accountLookupNeedsTheUseOrg() {
        Page plan = newPlan();
        run("set useorg null", "f7 accounts 2003 0");
        // With no use org, the account lookup is cancelled.
        assertTrue(showed(plan, "f7 accounts cancelled"));
    }

    @Test
    void pickedDataRuleRebuildsTheDimensionColumns() {
        Page plan = newPlan();
        assertEquals(9101L, pk(plan.getModel().getValue("reconciliactionconfig")));
        // Rule 9101 maps two columns, and 9102 maps one, the customer in basedata0, so picking
        // 9102 rebuilds the map instead of adding to it.
        assertEquals(2, plan.getModel().getEntryRowCount("fieldmapentry"));
        run("f7 reconciliactionconfig 9102");
        // Only rules of the plan's app are offered.
        assertTrue(showed(plan, "f7 reconciliactionconfig filter: [bizapp = 'ARAPP']"));
        assertEquals(9102L, pk(plan.getModel().getValue("reconciliactionconfig")));
        DynamicObjectCollection map = plan.getModel().getEntryEntity("fieldmapentry");
        assertEquals(1, map.size());
        assertEquals("bd_customer", map.get(0).getString("entityid"));
        assertEquals("basedata0", map.get(0).getString("fieldkey"));
    }

    @Test
    void dataRuleOpensForEditInItsOwnOrgAndAsACopyElsewhere() {
        Page plan = newPlan();
        run("click dataruledesc");
        // Rule 9101 of org 101 opens for edit. Rule 9102, the root org's rule, opens as a preset
        // copy.
        assertTrue(showed(plan, "show form frm_recdatarule (MainNewTabPage) {\"operate\":\"edit\",\"preset\":false,"
                + "\"bizApp\":\"ARAPP\",\"useorg\":\"101\",\"amountTypeIdNameCol\":{},\"amountTypeDims\":{}}"));
        run("back", "f7 reconciliactionconfig 9102", "click dataruledesc");
        assertTrue(showed(plan, "show form frm_recdatarule (MainNewTabPage) {\"status\":\"COPY\",\"iscopy\":true,"
                + "\"isCopyRelateEntity\":false,\"preset\":true,\"bizApp\":\"ARAPP\",\"useorg\":\"101\","
                + "\"amountTypeIdNameCol\":{},\"amountTypeDims\":{}}"));
    }

    @Test
    void newDataRuleOfAPlanWithoutRuleTakesThePlansOrg() {
        // Plan 9303 has no rule, so the click opens a new rule whose create org and use org are
        // the plan's org 101.
        Page rule = run("login 10 101", "open frm_reconciliation_scheme pk=9303", "click dataruledesc");
        assertEquals(101L, pk(rule.getModel().getValue("createorg")));
        assertEquals(101L, pk(rule.getModel().getValue("useorg")));
    }

    @Test
    void appChangeResetsTheEntriesAndAccountTableChangeClearsAccounts() {
        Page plan = newPlan();
        run("f7 accounts 2003 0", "op newentry modularentryentity", "f7 bizapp APAPP");
        // Changing the app leaves one row with no accounts, even though two rows existed before.
        assertEquals(1, plan.getModel().getEntryRowCount("modularentryentity"));
        assertTrue(plan.getModel().getEntryEntity("modularentryentity").get(0).getDynamicObjectCollection("accounts").isEmpty());
        // a rule already set stays when the new app has none
        assertEquals(9101L, pk(plan.getModel().getValue("reconciliactionconfig")));
        run("set bizapp null");
        // Clearing the app clears the rule as well.
        assertNull(plan.getModel().getValue("reconciliactionconfig"));
        // org 102 has no rule of its own for app ar: the root org's rule is taken
        Page south = run("login 10 102", "list frm_reconciliation_scheme", "op new", "f7 bizapp ARAPP");
        assertEquals(9102L, pk(south.getModel().getValue("reconciliactionconfig")));
        run("f7 accounts 2003 0", "set accounttable null");
        // Clearing the account table empties the accounts of the row.
        assertTrue(south.getModel().getEntryEntity("modularentryentity").get(0).getDynamicObjectCollection("accounts").isEmpty());
    }

    @Test
    void accountSetsTheBalanceDirectionAndTheAmountKindTheBasis() {
        Page plan = newPlan();
        run("f7 accounts 2005 0", "f7 tab1_account 2003 0");
        // Account 2005 on the account row gives direction -1, and 2003 on the dimension row gives
        // 1.
        assertEquals("-1", plan.getModel().getValue("balancedc1", 0));
        assertEquals("1", plan.getModel().getValue("balancedc2", 0));
        run("set reconamounttype 3");
        // Amount kind 3 sets the header basis to 1 and hides the row's basis column; kind 4
        // enables the header basis.
        assertEquals("1", plan.getModel().getValue("balancebasis"));
        assertTrue(showed(plan, "visible false: balancebasis1"));
        run("set reconamounttype 4");
        assertTrue(showed(plan, "enable true: balancebasis"));
    }

    @Test
    void dimensionConfigOfARowComesBackIntoItsTag() {
        Page plan = newPlan();
        run("f7 tab1_account 2006 0", "f7 amounttype1 9201 0", "click mulassistinfodesc 0");
        // The dialog receives the use org, account 2006's dimensions 3001 and 3003, the rule and
        // the row's amount types; entryData is empty for a row with no configuration yet.
        assertTrue(showed(plan, "show form frm_reconplan_mulassist (Modal) {\"useorg\":101,\"assistId\":[3001,3003],"
                + "\"entryData\":\"\",\"dataRuleId\":9101,\"amountTypes\":[9201]}"));
        // OK writes the chosen dimension and mapping back into the row as JSON in the tag, and as
        // a "number,name;" list in the description.
        run("op newentry entryentity", "f7 mulassisttype 3001 0", "f7 assistmap 5001 0", "click btnok");
        assertEquals("[{\"assistId\":\"3001\",\"assistMapId\":5001,\"assistMapMasterId\":5001,\"conditionTag\":\"\"}]",
                plan.getModel().getValue("mulassistinfo_tag", 0));
        assertEquals("0001,客户;", plan.getModel().getValue("mulassistinfodesc", 0));
        // the dialog opens again on what the row holds
        Page dialog = run("click mulassistinfodesc 0");
        assertEquals(3001L, pk(dialog.getModel().getValue("mulassisttype", 0)));
        assertEquals(5001L, pk(dialog.getModel().getValue("assistmap", 0)));
    }

    @Test
    void dimensionConfigChecksTypesMappingsAndTheRulesDimensions() {
        newPlan();
        run("f7 tab1_account 2005 0", "f7 amounttype1 9201 0", "click mulassistinfodesc 0", "op newentry entryentity");
        // An empty dimension row is refused.
        assertThrowsMessage("第1行未填写核算维度，请重新填写或删除该行。", "click btnok");
        // the supplier is no dimension of the rule's common filter
        run("f7 mulassisttype 3002 0");
        assertThrowsMessage("第1行核算维度，不在取数规则通用设置配置的对账维度范围内。", "click btnok");
        Page dialog = run("close", "f7 tab1_account 2006 0", "click mulassistinfodesc 0", "op newentry entryentity",
                "f7 mulassisttype 3001 0", "f7 assistmap 5001 0", "op newentry entryentity", "f7 mulassisttype 3003 1");
        // Account 2006 allows dimensions 3001 and 3003; the second row's lookup leaves out 3001,
        // which is already used, and the mapping lookup filters on the dimension's master id.
        assertTrue(showed(dialog, "f7 mulassisttype filter: [valuetype != '3', id in (3001,3003), id not in (3001)]"));
        assertTrue(showed(dialog, "f7 assistmap filter: [asstacttype.masterid = 3001]"));
        // Two dimension rows together with a mapping are refused.
        assertThrowsMessage("存在多行核算维度时，暂不支持核算维度映射。", "click btnok");
    }

    /**
     * Passes only when the command throws a RuntimeException with exactly this message; another
     * message fails the equals check, and no exception fails with an AssertionError.
     */
    private void assertThrowsMessage(String message, String command) {
        try {
            client.execute(command);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("no message " + message);
    }

    @Test
    void conditionOfADimensionComesBackFromTheConditionDialog() {
        newPlan();
        Page dialog = run("f7 tab1_account 2006 0", "f7 amounttype1 9201 0", "click mulassistinfodesc 0",
                "op newentry entryentity", "f7 mulassisttype 3001 0");
        run("click conditiondesc 0");
        // The condition dialog is given the dimension's entity, bd_customer for 3001.
        assertEquals("bd_customer", client.getCurrent().getFormShowParameter().getCustomParam("entitynumber"));
        // The return command hands back a status and a dataStr that holds the expression and its
        // readable form; the readable form ends up in the row's conditiondesc.
        run("return {\"status\":true,\"dataStr\":\"{\\\"expression\\\":\\\"number = 'C001'\\\",\\\"exprTran\\\":\\\"编码 = C001\\\"}\"}");
        assertEquals("编码 = C001", dialog.getModel().getValue("conditiondesc", 0));
    }

    @Test
    void assistantValuesOfADimensionColumnAreStoredPerRow() {
        Page plan = newPlan();
        run("click assistanttext0 0");
        // The assistant cell opens the values of group 4001. Picking rows 0 and 1 puts their names
        // in the cell and stores one acctassistentry row for each, with ids 4101 and 4102.
        assertTrue(showed(client.getCurrent(), "filter: [group = 4001]"));
        run("pick 0 1");
        assertEquals("重点客户,普通客户", plan.getModel().getValue("assistanttext0", 0));
        DynamicObjectCollection values = plan.getModel().getEntryEntity("acctassistentry");
        assertEquals(Arrays.asList(4101L, 4102L), Arrays.asList(values.get(0).get("assistvalue"), values.get(1).get("assistvalue")));
        run("set assistanttext0 null 0");
        // Clearing the cell removes those stored rows.
        assertTrue(plan.getModel().getEntryEntity("acctassistentry").isEmpty());
    }

    @Test
    void valuesOfASecondAssistantColumnKeepThoseOfTheFirst() {
        DynamicObject stored = Store.reference("frm_recdatarule", 9101L);
        DynamicObject rule = Store.reference("frm_recdatarule", 9101L);
        // A second assistant row of type 2 on group 4001 gives the plan a second assistant column,
        // assistanttext1.
        DynamicObject second = rule.getDynamicObjectCollection("assistentry").addNew();
        second.set("bdtype", "2");
        second.set("sourcenumber", "4001");
        Store.save(rule);
        try {
            Page plan = newPlan();
            run("click assistanttext0 0", "pick 0", "click assistanttext1 0", "pick 1");
            DynamicObjectCollection values = plan.getModel().getEntryEntity("acctassistentry");
            // Each stored value records its column, so picking in assistanttext1 keeps the value
            // of assistanttext0.
            assertEquals(Arrays.asList("assistanttext0", "assistanttext1"),
                    Arrays.asList(values.get(0).get("assistfield"), values.get(1).get("assistfield")));
        } finally {
            Store.save(stored);
        }
    }

    @Test
    void businessFilterReplacesTheDimensionValuesOfTheRow() {
        Page plan = newPlan();
        run("click assistanttext0 0", "pick 0", "click assistfilter 0");
        Page filter = run("op newentry entryentity", "f7 basedata0 6001,6002 0", "click btnok");
        // OK with customers but no category is refused, and a result form lists the missing field
        // of row 1.
        assertTrue(showed(filter, "show form bos_operationresult (Modal) {\"title\":\"业务过滤校验失败\","
                + "\"errorMsg\":[\"请填写“业务过滤”第1行：“客户分类”。\"]}"));
        run("click assistanttext0 0", "pick 1", "click btnok");
        assertEquals("客户+客户分类", plan.getModel().getValue("assistfilter", 0));
        // The accepted filter is kept as JSON keyed by dimension, and the row's own assistant
        // values and text are cleared.
        assertEquals("[{\"1.bd_customer\":[6001,6002],\"2.4001\":[4102]}]", plan.getModel().getValue("assistfilterinfo_tag", 0));
        assertTrue(plan.getModel().getEntryEntity("acctassistentry").isEmpty());
        assertEquals("", plan.getModel().getValue("assistanttext0", 0));
    }

    @Test
    void filterDialogShowsASavedFilterAndOverlappingRowsAreRefused() {
        Page plan = newPlan();
        run("click assistfilter 0", "op newentry entryentity", "f7 basedata0 6001 0", "click assistanttext0 0", "pick 0",
                "click btnok");
        Page filter = run("click assistfilter 0");
        // Reopening the filter dialog shows the saved row again.
        assertEquals("重点客户", filter.getModel().getValue("assistanttext0", 0));
        run("op newentry entryentity", "f7 basedata0 6001,6002 1", "click assistanttext0 1", "pick 0");
        // Row 2 repeats customer 6001 and the category of row 1, so OK is refused.
        assertThrowsMessage("序号1和2存在部分或全部重复，请修改。", "click btnok");
        run("close", "close");
        // Closing both dialogs without OK keeps the first saved filter, the one with only 6001.
        assertTrue(plan.getModel().getValue("assistfilterinfo_tag", 0).toString().contains("[6001]"));
    }

    @Test
    void businessDimensionsOfARowComeFromTheRulesAmountTypes() {
        Page plan = newPlan();
        run("f7 tab1_account 2006 0");
        assertTrue(showed(plan, "enable false [0]: bizassist2"));
        run("f7 amounttype1 9201 0");
        // bizassist2 is enabled only once the row has an amount type.
        assertTrue(showed(plan, "enable true [0]: bizassist2"));
        Page dialog = run("click bizassist2 0", "op newentry entryentity");
        // The combo offers the rule's business dimensions under keys such as 1.bd_customer.
        assertTrue(showed(dialog, "combo bizreconassist: 1.bd_customer:客户, 2.4001:客户分类"));
        assertThrowsMessage("第1行未填写业务维度，请重新填写或删除该行。", "click btnok");
        run("set bizreconassist 1.bd_customer 0", "op newentry entryentity", "set bizreconassist 1.bd_customer 1");
        assertThrowsMessage("对账维度不能重复配置，请删除重复配置。", "click btnok");
        run("op deleteentry entryentity", "click btnok");
        // After the duplicate row is deleted, OK writes both the tag and the description.
        assertEquals("[{\"assistId\":\"1.bd_customer\",\"conditionTag\":\"\"}]", plan.getModel().getValue("bizassistinfo_tag", 0));
        assertEquals("bd_customer,客户;", plan.getModel().getValue("bizassist2", 0));
    }

    @Test
    void saveChecksAccountsAndTheOneEnabledPlanOfAnOrgAndApp() {
        Page plan = newPlan();
        run("set enable 0", "f7 accounts 2003 0", "f7 amounttype 9201 0", "op newentry modularentryentity",
                "f7 accounts 2003 1", "f7 amounttype 9201 1", "op save");
        // Two account rows with account 2003 and the same amount type clash.
        assertTrue(showed(plan, "op save cancelled: 科目对账分录行中科目[1122]+取数类型[应收金额]需唯一，请检查"));
        run("f7 accounts 2006 1", "f7 tab1_account 2006 0", "op save");
        // Account 2006 on both an account row and a dimension row clashes.
        assertTrue(showed(plan, "op save cancelled: 科目对账与核算维度对账中包含相同的科目：2203 预收账款。"));
        run("f7 accounts 2004 1", "set enable 1", "op save");
        // An enabled plan clashes with the enabled plan that org 101 already has for this book and
        // app.
        assertTrue(showed(plan, "op save cancelled: [华东公司]的[主账簿]的[应收]已存在对账方案[华东应收对账方案]，仅允许建立一套启用的对账方案，请检查。"));
        run("set enable 0", "f7 tab1_account 2005 0", "click mulassistinfodesc 0", "op newentry entryentity",
                "f7 mulassisttype 3002 0", "f7 assistmap 5001 0");
        // The dialog is closed without OK and the tag is set directly; the save then succeeds with
        // status C and stores mapping 5001 in assistmapentry.
        run("close", "set mulassistinfo_tag [{\"assistId\":\"3001\",\"assistMapId\":5001}] 0", "op save");
        assertEquals("C", plan.getModel().getValue("status"));
        DynamicObject saved = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(
                plan.getModel().getDataEntity().getPkValue(), "frm_reconciliation_scheme");
        assertEquals(5001L, saved.getDynamicObjectCollection("assistmapentry").get(0).getLong("refassistmap_id"));
        assertEquals(2, saved.getDynamicObjectCollection("modularentryentity").size());
    }

    @Test
    void saveRefusesAMaterialCategoryDimensionThatTheRuleHeaderLacks() {
        Page plan = newPlan();
        run("set enable 0", "f7 accounts 2003 0", "f7 amounttype 9201 0",
                "set assistfilterinfo_tag [{\"1.bd_materialcategory\":[1]}] 0", "op save");
        // A material-category filter stops the save, which the test ties to rule 9101's header
        // lacking that dimension.
        assertTrue(showedStart(plan, "op save cancelled: 您选择的对账维度["));
    }

    @Test
    void planEntryPickerListsThePlansRowsAndReturnsThePickedOne() {
        Page picker = run("login 10 101", "open frm_recon_planentry planId=9301");
        assertEquals(3, picker.getModel().getEntryRowCount("entryentity"));
        assertEquals("1", picker.getModel().getValue("assisttype", 0));
        run("cell entryentity account 0");
        assertTrue(picker.isClosed());
        // Clicking an account cell closes the picker and returns the row's amount type, account
        // and id.
        assertTrue(showed(picker, "closed, returned {\"amountType\":\"9201,\",\"account\":\"1122,应收账款;\",\"id\":93011}"));
        BizReconPlanModel model = ReconciliationUtil.loadPlanModel(9301L);
        // loadPlanModel of the same plan reads account 2003 for its first detail.
        assertEquals(Collections.singleton(2003L), model.getDetail().get(0).getAccountIds());
        Page empty = run("open frm_recon_planentry");
        assertEquals(0, empty.getModel().getEntryRowCount("entryentity"));
        run("click btncancel");
        // Without planId the picker opens empty, and cancel closes it with no return value.
        assertTrue(showed(empty, "closed"));
    }

    @Test
    void amountTypeNumbersAreUniquePerAppAndUsedTypesStay() {
        Page types = run("login 10 101", "open frm_amount_type bizapp=APAPP");
        assertEquals("APAPP", pk(types.getModel().getValue("bizapp")));
        run("op newentry entryentity", "set typenumber AP001 0", "op newentry entryentity", "set typenumber AP001 1", "op save");
        // Two new rows with number AP001 in the same app clash.
        assertTrue(showed(types, "op save cancelled: 业务系统[应付]已存在编码为[AP001]的取数类型，请检查"));
        // a number that app ar uses is free for app ap, but not for ar itself
        run("set typenumber AR001 1", "op save", "close");
        assertTrue(showed(types, "closed, returned " + types.getModel().getDataEntity().getPkValue()));
        Page ar = run("open frm_amount_type pk=9200", "op newentry entryentity", "set typenumber AR001 2", "op save");
        // AR001 is already taken in ARAPP's amount-type bill 9200.
        assertTrue(showed(ar, "op save cancelled: 业务系统[应收]已存在编码为[AR001]的取数类型，请检查"));
        run("row entryentity 0", "op deleteentry entryentity");
        // Row 0 is in use and may not be deleted.
        assertTrue(showed(ar, "op deleteentry cancelled: 编码[AR001]取数类型存在引用，不允许删除。"));
        run("row entryentity 2", "op deleteentry entryentity");
        // The new row 2 is deleted, leaving the two original rows.
        assertEquals(2, ar.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void savedAmountTypeIsOfferedAndPickedOnAPlanRow() {
        Page types = run("login 10 101", "open frm_amount_type bizapp=FRMAPP", "op newentry entryentity",
                "set typename 对账金额 0", "set typenumber FRM001 0", "op save");
        Object typeId = types.getModel().getEntryEntity("entryentity").get(0).getPkValue();
        Page plan = run("close", "list frm_reconciliation_scheme", "op new", "f7 bizapp FRMAPP", "f7 amounttype " + typeId + " 0");
        // The plan's lookup filters on the amount-type bill's own id, while the value picked is
        // the id of the entry row.
        assertTrue(showed(plan, "f7 amounttype filter: [amounttype.id = " + types.getModel().getValue("id") + "]"));
        assertTrue(showed(plan, "value amounttype[0] = [" + typeId + " 对账金额]"));
    }

    @Test
    void dimensionPickerBrowsesSearchesAndReturnsTheSelection() {
        Page picker = run("login 10 101", "open frm_recon_assistf7");
        assertTrue(showed(picker, "tree treeview + 1 基础资料 (8 nodes)"));
        // The first node has 8 nodes, and 4 rows are listed at first.
        assertEquals(4, picker.getModel().getEntryRowCount("entryentity"));
        run("node treeview 2");
        assertEquals("客户分类", picker.getModel().getValue("name", 0));
        run("node treeview 1");
        run("search searchap 客户 name");
        // A search on name narrows the list to 2 rows.
        assertEquals(2, picker.getModel().getEntryRowCount("entryentity"));
        // The search is cleared, rows 1 and 2 are selected, and the customer is removed from the
        // selected list, so only the supplier is returned.
        run("search searchap", "row entryentity 1", "row entryentity 2", "remove f7selectedlistap bd_customer", "click btnok");
        assertTrue(showed(picker, "closed, returned {\"closeType\":\"ok\",\"factorInfoMap\":{\"bd_supplier\":{\"assistKey\":"
                + "\"1.bd_supplier\",\"bDType\":0,\"factorName\":\"供应商\",\"srcEntityName\":\"供应商\",\"srcEntityNumber\":"
                + "\"bd_supplier\",\"srcPropKey\":\"bd_supplier\"}}}"));
    }

    @Test
    void dimensionPickersAuxiliaryTreeHoldsTheGroupsUnderTheirCloud() {
        Page picker = run("login 10 101", "open frm_recon_assistf7");
        assertTrue(showed(picker, "tree treeview + 2 辅助资料 (4 nodes)"));
    }

    @Test
    void dimensionPickersSelectedListShowsOnlyWhatIsStillSelected() {
        Page picker = run("login 10 101", "open frm_recon_assistf7", "node treeview 1", "row entryentity 1",
                "row entryentity 2", "row entryentity 1");
        List<ValueTextItem> items = ((F7SelectedList) picker.getControl("f7selectedlistap")).getItems();
        assertEquals(1, items.size());
        assertEquals("bd_supplier", items.get(0).getValue());
        // Removing an item that is no longer listed fails with a message naming it and the list.
        assertEquals("bd_customer is not in the list f7selectedlistap", message("remove f7selectedlistap bd_customer"));
    }
}
