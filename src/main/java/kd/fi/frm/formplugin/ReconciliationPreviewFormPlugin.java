/*
 * Drives a reconciliation data preview screen. The user picks an organisation, book type, period,
 * business app and plan entry, and can edit a bill filter and a difference-analysis filter in a
 * modal condition form. A query builds a BizDataService for one selected data-rule entry, runs it
 * through a BizDataServicePreviewHandler, and fills a grid whose columns are sent to the client at
 * run time; it also writes a readable OR-of-ANDs description of the filters that were run. State
 * is shared through model fields and the page cache: the serialized ReconciliationParamModel under
 * MODEL, cached function XML, and cached book-type ids that F7 selection reads. beforeBindData
 * must put MODEL into the page cache before exec can rebuild the parameter model from it.
 */
package kd.fi.frm.formplugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.Expression;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.ReturnData;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.EntityFieldTreeOption;
import kd.fi.frm.common.util.EntityFieldTreeResult;
import kd.fi.frm.common.util.EntityTreeUtil;
import kd.fi.frm.common.util.ExpressionType;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler;
import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;

public class ReconciliationPreviewFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Each filter has three related values: a description field that the user clicks, the filter
     * key made by removing "desc" from that key, and a companion field named key plus "_tag" that
     * holds the serialized condition JSON.
     */
    private static final String DATA_FILTER_DESC = "datafilterdesc";
    private static final String DATA_FILTER = "datafilter";
    private static final String DIFF_DATA_FILTER_DESC = "diffdatafilterdesc";
    private static final String DIFF_DATA_FILTER = "diffdatafilter";
    private static final String PLAN_ENTRY_DESC = "planentrydesc";
    private static final String PLAN_ENTRY = "planentry";
    //获取数预览-取数说明
    public static final String AMOUNT_DESC = "amountdesc";
    //获取数预览-取数公式
    public static final String AMOUNT = "amount";
    private static final String BIZ_OBJ = "bizobj";
    private static final String TABLE_KEY_ENTRYENTITY = "entryentity";
    //序号字段名
    private static final String FSEQ_NAME = "fseq";
    /**
     * Page size reported to the grid; getPageCount divides the row total by it, so 120 rows give 3
     * pages.
     */
    private static final int PAGE_ROW = 50;


    /**
     * 核算组织
     **/
    public static final String KEY_ORG = "org";
    /**
     * 账簿类型
     **/
    private static final String KEY_BOOKTYPE = "booktype";
    /**
     * 期间类型
     **/
    private static final String KEY_PERIODTYPE = "periodtype";
    /**
     * 核算币别
     **/
    public static final String KEY_CURRENCY = "currency";
    /**
     * 会计期间
     **/
    public static final String KEY_PERIOD = "period";

    /**
     * Business application field; exec and selectBills read its "number" and "id", so it must be
     * set before a query runs.
     */
    private static final String KEY_APP = "bizapp";
    /**
     * Account book entity that orgChanged and propertyChanged query to fill book type, period
     * type, period and currency from the chosen organisation.
     */
    private static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

    //获取数预览 - 传参model参数对象
    public static final String MODEL = "model";
    //匹配DATE()正则表达式
    private static final String EXPR_DATE_REGEX = "DATE\\('(.+?)'\\)";
    //编译DATE()正则表达式
    private static final Pattern EXPR_DATE_PATTERN = Pattern.compile(EXPR_DATE_REGEX);

    /**
     * Toolbar clicks, clicks on the three description fields (which open dialogs), and F7 hooks on
     * period and book type are registered here; the F7 hooks let beforeF7Select narrow those
     * lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] {"toolbarap"});
        this.addClickListeners(new String[] {DATA_FILTER_DESC, DIFF_DATA_FILTER_DESC, PLAN_ENTRY_DESC});
        BasedataEdit periodF7 = this.getView().getControl(KEY_PERIOD);
        periodF7.addBeforeF7SelectListener(this);
        BasedataEdit booktype = this.getView().getControl(KEY_BOOKTYPE);
        booktype.addBeforeF7SelectListener(this);
    }

    /**
     * Only delegates; the toolbar buttons are handled after their operation runs, in
     * afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // "Query all" runs exec with a null difference filter, so only the bill filter and rule
        // settings apply; "analyse difference" first builds a QFilter from the difference
        // condition.
        if ("bar_queryall".equals(operateKey)) {
            // 查询全部
            exec(null);
        } else if ("bar_analyzediff".equals(operateKey)) {
            // 查询分析
            selectBills();
        }
    }

    /**
     * Turns the stored difference-analysis condition into a QFilter and runs the preview with it;
     * with no condition it shows a tip and queries nothing.
     */
    private void selectBills() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityName = formShowParameter.getCustomParam(BIZ_OBJ);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);

        // A cleared description also drops the stored JSON, so an emptied text box means there is
        // no condition, whatever the hidden field held.
        if (ObjectUtils.isEmpty(this.getModel().getValue(DIFF_DATA_FILTER_DESC))) {
            getModel().setValue(DIFF_DATA_FILTER + "_tag", null);
        }
        QFilter billFilter = null;

        String conditionJson = (String) getModel().getValue(DIFF_DATA_FILTER + "_tag");
        if (!StringUtils.isEmpty(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            FilterCondition filterCondition = condition.getFilterCondition();
            List<SimpleFilterRow> rows = filterCondition.getFilterRow();
            if (rows != null) {
                String fieldName = null;
                IDataEntityProperty prop = null;
                // 自动构造完整的字段名
                for (SimpleFilterRow each : rows) {
                    // Condition rows store field names relative to their own entity; each one is
                    // rewritten to a path from the main entity so buildFullFormula can resolve it.
                    if (each == null) {
                        continue;
                    }
                    fieldName = each.getFieldName();
                    // Only the first segment is looked up as a property; the remaining segments
                    // are appended after the full path. For example, "material.number" on an entry
                    // "billentry" becomes "billentry.material.number".
                    String[] names = fieldName.split("\\.");
                    fieldName = names[0];
                    prop = mainEntityType.findProperty(fieldName);

                    // Names whose first segment is not a property of the main entity are left as
                    // they were.
                    if (prop != null) {
                        fieldName = getFieldName(prop.getParent(), mainEntityType.getName(), fieldName);
                        StringBuilder fieldNameBuilder = new StringBuilder(fieldName);
                        for (int i = 1; i < names.length; i++) {
                            fieldNameBuilder.append('.');
                            fieldNameBuilder.append(names[i]);
                        }
                        each.setFieldName(fieldNameBuilder.toString());
                    }
                }
            }

            String expression = condition.buildFullFormula(mainEntityType);
            if (StringUtils.isNotBlank(expression)) {
                //自定义参数转换
                DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APP);
                // The parameter carries only the entity key and app number, which is what the
                // custom-parameter conversion below needs here; only the first expression in the
                // returned list is kept.
                BizDataParam bizDataParam = new BizDataParam();
                bizDataParam.setEntityKey(entityName);
                bizDataParam.setAppNumber(app.getString("number"));
                expression = CommonFilterAnalyseUtil.dealLeafFormular(null, expression, bizDataParam, false, "0", "0", 2000, false).get(0);

                if (StringUtils.isNotBlank(expression)) {
                    //处理期间及日期参数
                    billFilter = dealConFormular(expression);
                }
            }

            //执行查询
            exec(billFilter);
        } else {
            // Shown when the difference filter holds no condition JSON, either because none was
            // entered or because the description was cleared above.
            this.getView().showTipNotification(ResManager.loadKDString("请录入差异分析过滤。", "ReconciliationPreviewFormPlugin_16", "fi-frm-formplugin"));
        }
    }

    /**
     * The returned key becomes the close-callback action id, so closedCallBack can tell which
     * field a dialog result belongs to.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case DATA_FILTER_DESC:
            case DIFF_DATA_FILTER_DESC:
                // Strips "desc", so "datafilterdesc" opens the form for "datafilter"; that value
                // is also the action id matched against DATA_FILTER in closedCallBack.
                this.showConditionForm(key.replace("desc", ""));
                break;
            case PLAN_ENTRY_DESC:
                // Opens the plan-entry picker for the plan held in execplan; its result comes back
                // under the action id "planentrydesc".
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("frm_recon_planentry");
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                showParameter.setCustomParam("planId", this.getModel().getValue("execplan_id"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the shared condition editor for one filter key. Its field tree is made of a synthetic
     * "reconciliation period" branch followed by the bill's header fields (entry entities are not
     * read), and the existing condition JSON is passed in so it can be edited.
     */
    private void showConditionForm(String key) {
        // As in selectBills, an empty description discards the stored JSON, so the editor opens
        // blank.
        if (ObjectUtils.isEmpty(this.getModel().getValue(key + "desc"))) {
            getModel().setValue(key + "_tag", null);
        }
        String conditionJson = (String) this.getModel().getValue(key + "_TAG");
        String entityName = this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
        BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
        //配置
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(billEntityType);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        option.setFieldType(null);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        //属性节点
        TreeNode rootNode = new TreeNode("", "root", "");
        //增加会计期间节点树
        TreeNode conPeriodNode = new TreeNode("String", "con_period", ResManager.loadKDString("对账期间", "ReconciliationPreviewFormPlugin_6", "fi-frm-formplugin"));
        // These node keys are the literal tokens that dealConFormular replaces with period values,
        // so any renamed key must also be renamed there, including the spelling "con_enddata".
        TreeNode conPeriodStart = new TreeNode("String", "con_startdate", ResManager.loadKDString("开始日期", "ReconciliationPreviewFormPlugin_7", "fi-frm-formplugin"));
        TreeNode conPeriodEnd = new TreeNode("String", "con_enddata", ResManager.loadKDString("结束日期", "ReconciliationPreviewFormPlugin_8", "fi-frm-formplugin"));
        TreeNode conPeriodYear = new TreeNode("String", "con_period_year", ResManager.loadKDString("会计年度", "ReconciliationPreviewFormPlugin_9", "fi-frm-formplugin"));
        TreeNode conPeriodMonth = new TreeNode("String", "con_period_number", ResManager.loadKDString("期间数", "ReconciliationPreviewFormPlugin_10", "fi-frm-formplugin"));
        TreeNode prePeriodEndDate = new TreeNode("String", "con_preperiod_enddate", ResManager.loadKDString("上一期间最后一天", "ReconciliationPreviewFormPlugin_5", "fi-frm-formplugin"));
        conPeriodNode.addChild(conPeriodStart);
        conPeriodNode.addChild(conPeriodEnd);
        conPeriodNode.addChild(conPeriodYear);
        conPeriodNode.addChild(conPeriodMonth);
        conPeriodNode.addChild(prePeriodEndDate);

        rootNode.addChild(conPeriodNode);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        rootNode.addChild(tree);

        rootNode.setIsOpened(true);
        // The synthetic root is added to the non-selectable list so the user cannot pick it as a
        // field.
        result.getNonFields().add("root");
        //参数化
        FormShowParameter showParameter = new FormShowParameter();
        //加载高级条件过滤
        showParameter.setFormId("frm_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("functiontypes", conditionJson);
        String srcFormNumber = this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
        showParameter.getCustomParams().put("entitynumber", srcFormNumber);
        // The whole tree, including the period branch, is serialized into a custom parameter for
        // the condition form.
        String fieldNodes = SerializationUtils.toJsonString(rootNode);
        //字段树参数
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        //根节点不显示
        showParameter.getCustomParams().put("treeViewRootVisible", Boolean.FALSE);
        //不可选择节点
        showParameter.setCustomParam("nonFields", SerializationUtils.toJsonString(result.getNonFields()));
        //获取函数
        String funcsXML = this.getPageCache().get("functiontypes");
        // The function-type XML is built once per page and reused from the page cache on later
        // opens.
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The key passed in becomes the callback action id, routing the result to
        // receiveExpressionSet for the matching field.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Both filter results are stored with type 0, so the full expression JSON is kept in the
        // _tag field rather than only the formula text.
        if (DATA_FILTER.equals(e.getActionId())) {
            this.receiveExpressionSet(e, DATA_FILTER, DATA_FILTER_DESC, 0);
        } else if (DIFF_DATA_FILTER.equals(e.getActionId())) {
            this.receiveExpressionSet(e, DIFF_DATA_FILTER, DIFF_DATA_FILTER_DESC, 0);
        } else if (PLAN_ENTRY_DESC.equals(e.getActionId())) {
            Map<String, Object> returnMap = (Map<String, Object>) e.getReturnData();
            // A null result means the picker was closed without a choice, so the current plan
            // entry is kept.
            if (returnMap == null) {
                return;
            }
            //取数类型
            Object amountTypes = returnMap.get("amountType");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object amttype = formShowParameter.getCustomParam("amttype");
            // The check is string containment. For example, an entry amount type of "1,2" accepts
            // a preview amttype of "2". A mismatch leaves the selection unchanged.
            if (!String.valueOf(amountTypes).contains(String.valueOf(amttype))) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的方案分录的取数类型与预览的取数规则的取数类型不匹配，请重新选择。",
                        "ReconciliationPreviewFormPlugin_17", "fi-frm-formplugin"));
                return;
            }
            // The description shows the entry's account text, while PLAN_ENTRY holds its id, which
            // exec reads as planDetailId.
            this.getModel().setValue(PLAN_ENTRY_DESC, returnMap.get("account"));
            this.getModel().setValue(PLAN_ENTRY, returnMap.get("id"));
            this.getView().updateView(PLAN_ENTRY_DESC);
            this.getView().updateView(PLAN_ENTRY);
        }
    }

    /**
     *  处理DATE()正则表达式
     *
     * @param expr
     *     公式
     * @return
     *     日期list
     */
    private List<Date> handleExprContainsDate(String expr) {
        // Returns the dates of all DATE('...') literals in the order they appear, so
        // dealConFormular can put them among the other "?" parameters.
        Matcher m = EXPR_DATE_PATTERN.matcher(expr);
        List<Date> dateLst = new ArrayList<>();
        DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Each literal is tried as a date-only value first and then as a date-time; if both fail,
        // a KDBizException carrying the error code of ReconcilationResultEnum.error ends the
        // query.
        while (m.find()) {
            try {
                dateLst.add(shortDateFormat.parse(m.group(1)));
            } catch (ParseException parseException) {
                try {
                    dateLst.add(longDateFormat.parse(m.group(1)));
                } catch (ParseException parseException2) {
                    throw new KDBizException(parseException2,
                        new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), parseException2.getMessage()));
                }
            }
        }

        return dateLst;
    }

    /**
     * 过滤条件处理
     * @param expr
     */
    private QFilter dealConFormular(String expr) {
        // Replaces the period tokens from the condition editor with values from the selected
        // period and turns the date tokens and DATE literals into "?" parameters for QFilter.of.
        // The selected period must be set, because its fields are read with no null check.
        QFilter filter = null;
        DynamicObject period = (DynamicObject) this.getModel().getValue(KEY_PERIOD);
        // The year and period-number tokens must be replaced before "con_period", which is a
        // prefix of both. Otherwise "con_period_year" would become the period id followed by
        // "_year".
        if (expr.indexOf("con_period_year") > -1) {
            expr = expr.replaceAll("con_period_year", period.getString("periodyear"));
        }
        if (expr.indexOf("con_period_number") > -1) {
            expr = expr.replaceAll("con_period_number", period.getString("periodnumber"));
        }
        if (expr.indexOf("con_period") > -1) {
            expr = expr.replaceAll("con_period", period.getString("id"));
        }

        //日期值列表
        Map<String, Date> dateMap = new HashMap<>();
        // The previous period's last day is derived as the begin date minus one day.
        dateMap.put("con_startdate", period.getDate("begindate"));
        dateMap.put("con_enddata", period.getDate("enddate"));
        dateMap.put("con_preperiod_enddate", DateUtil.addDay(period.getDate("begindate"), -1));
        // Dates are collected in the order their tokens occur before any token is replaced, so
        // parameter positions match the "?" marks made next.
        List<Date> dateValues = buildDateParams(expr, dateMap);
        if (!dateValues.isEmpty()) {
            for (String key : dateMap.keySet()) {
                expr = expr.replace(key, "?");
            }
        }

        //获取DATE表达式的值列表
        List<Date> dateLst = handleExprContainsDate(expr);
        // Dates from DATE literals are inserted among the token dates by counting the "?" marks
        // before each literal. For example, in "a >= ? and b < DATE('x') and c <= ?", the token
        // dates are [d1, d3]; the text before the literal holds one "?", so the literal's date
        // goes to index 1, giving [d1, dx, d3].
        if (!dateLst.isEmpty()) {
            // Splitting on the DATE pattern gives the text that lies before each literal, in the
            // same order as the dates in dateLst.
            String[] split = expr.split(EXPR_DATE_REGEX);
            int index = 0;
            for (int i = 0; i < dateLst.size(); i++) {
                //统计该DATE表达式之前的占位符数量
                int count = split[i].split("\\?").length - 1;
                dateValues.add((index + count), dateLst.get(i));
                // The index moves past the placeholders just counted plus the one inserted, so the
                // next literal's count starts after this literal.
                index = index + count + 1;
            }
            //替换所有DATE表达式
            expr = expr.replaceAll(EXPR_DATE_REGEX, "?");
        }

        // With no date parameters the expression is parsed as plain text; otherwise each "?" is
        // bound in order to dateValues.
        if (dateValues.isEmpty()) {
            filter = QFilter.of(expr);
        } else {
            filter = QFilter.of(expr, dateValues.toArray());
        }
        return filter;
    }

    /**
     * Scans for the earliest occurring date token, records its date, cuts the string just after
     * that token, and repeats until no token remains. For example, "x > con_enddata and y <
     * con_startdate" yields [end date, begin date].
     */
    private List<Date> buildDateParams(String exp, Map<String, Date> dateMap) {
        List<Date> result = new ArrayList<>();
        int firstOccurIndex;
        int nextBeginIndex;
        while (!exp.isEmpty()) {
            String firstOccurKey = null;
            // Starting at the last index means only a match found earlier in the string is
            // accepted; no token of two or more characters can start at the last character anyway.
            firstOccurIndex = exp.length() - 1;
            for (String key : dateMap.keySet()) {
                int index = exp.indexOf(key);
                if (index >= 0 && index < firstOccurIndex) {
                    firstOccurIndex = index;
                    firstOccurKey = key;
                }
            }
            // No remaining token means every date has been collected.
            if (firstOccurKey == null) {
                // not contains any date expr
                break;
            }
            result.add(dateMap.get(firstOccurKey));
            // Cutting just after the matched token lets a repeated token be found again later, so
            // each occurrence adds its own date.
            nextBeginIndex = firstOccurIndex + firstOccurKey.length();
            if (nextBeginIndex >= exp.length()) {
                // date expr in end of exp
                break;
            }
            exp = exp.substring(nextBeginIndex);
        }
        return result;
    }

    /**
     * Walks up the entity tree, putting each owning entity's name in front until the main entity
     * is reached. For example, "qty" whose parent is "billentry" under main entity "bill" becomes
     * "billentry.qty".
     */
    private static String getFieldName(IDataEntityType parent, String entityName, String fieldName) {
        if (!entityName.equals(parent.getName())) {
            fieldName = getFieldName(parent.getParent(), entityName, parent.getName() + '.' + fieldName);
        }

        return fieldName;
    }

    /**
     * Stores the condition form's result. A blank result clears both the JSON and the description;
     * a null result, meaning the form was cancelled, changes nothing.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String expressionFldKey,
        String descFldKey, int type) {
        if (closedCallBackEvent.getReturnData() != null) {
            String returnJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(returnJson)) {
                this.getModel().setValue(expressionFldKey + "_TAG", "");
                this.getModel().setValue(descFldKey, "");
            } else {
                // The result is nested JSON: ReturnData wraps a string that itself deserializes to
                // an Expression.
                ReturnData returnData = SerializationUtils.fromJsonString(returnJson, ReturnData.class);
                Expression expression = SerializationUtils.fromJsonString(returnData.getDataStr(), Expression.class);
                // Type 1 keeps only the formula text; every other type keeps the whole Expression
                // JSON, which selectBills and exec later read as a CRCondition.
                if (type == 1) {
                    this.getModel().setValue(expressionFldKey + "_TAG", expression.getExpression());
                } else {
                    this.getModel().setValue(expressionFldKey + "_TAG", returnData.getDataStr());
                }
                // The description shown is the translated expression when it is non-blank;
                // otherwise it is empty.
                String description = expression.getDescription().toString();
                if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
                    description = expression.getExprTran();
                } else {
                    description = "";
                }
                // Text longer than 1000 characters is cut to its first 999, so a 1500-character
                // description keeps 999.
                if (description.length() > 1000) {
                    description = description.substring(0, 999);
                }
                this.getModel().setValue(descFldKey, description);
            }
        }
    }

    /**
     * Runs the preview. It rebuilds the parameter model from the screen's org, period, book type
     * and app, resolves the plan and trims its data rule to the single rule entry being previewed,
     * builds the BizDataParam with the bill filter and assist restrictions, then fills the grid
     * and the filter description. Expected failures are shown as notifications, not thrown.
     */
    private void exec(QFilter diffFilter) {
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The chosen plan entry id; it picks both the plan model and its detail model below.
            Long planDetailId = (Long) this.getModel().getValue(PLAN_ENTRY);

            //获取预览-选择预览的取数规则分录
            long ruleEntryId = (long) formShowParameter.getCustomParam("ruleEntryId");
            // A fresh copy is deserialized from the page cache each time, so changes made here
            // never reach the cached model.
            ReconciliationParamModel paramModel = this.getParamModel();
            DynamicObject org = (DynamicObject) this.getModel().getValue(KEY_ORG);
            DynamicObject period = (DynamicObject) this.getModel().getValue(KEY_PERIOD);
            DynamicObject bookType = (DynamicObject) this.getModel().getValue(KEY_BOOKTYPE);
            DynamicObject app = (DynamicObject) this.getModel().getValue(KEY_APP);
            // The screen's current values replace whatever the cached model held, and preview mode
            // is switched on for the query.
            Set<Long> orgIds = new HashSet<>();
            orgIds.add(org.getLong("id"));
            Set<String> appIds = new HashSet<>();
            appIds.add(app.getString("id"));
            paramModel.setOrgIds(orgIds);
            paramModel.setPeriodId(period.getLong("id"));
            paramModel.setBookTypeId(bookType.getLong("id"));
            paramModel.setAppIds(appIds);
            paramModel.setPreviewMode(true);
            // 为了本界面设置的核算组织在取数时有效，本界面限制一次只能选择一个核算组织，只取1个核算组织的个体数据
            Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
            // 引入的本界面选择的业务模型生效
            String appId = paramModel.getAppIds().toArray(new String[0])[0];
            // The logger cache is set up before getPlanModel and the later utility calls run.
            ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
            // A null result means this org, app, book type and period have no plan covering the
            // chosen entry; that is reported as a tip.
            BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, appId, paramModel.getPeriodId(), planDetailId);

            if (planModel == null) {
                throw new _PreviewException(ResManager.loadKDString("根据核算组织获取的取数规则不包含预览选择的取数规则。", "ReconciliationPreviewFormPlugin_11", "fi-frm-formplugin"));
            }

            // The rule entry is matched by primary key against ruleEntryId from the show
            // parameters; Optional.empty().equals(...) is true only when no entry matched.
            DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
            Optional<DynamicObject> ruleEntryOpt = dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).stream()
                .filter(r -> ((Long) r.getPkValue() == ruleEntryId)).findFirst();

            if (Optional.empty().equals(ruleEntryOpt)) {
                throw new _PreviewException(ResManager.loadKDString("根据核算组织获取的取数规则不包含预览选择的取数规则。", "ReconciliationPreviewFormPlugin_11", "fi-frm-formplugin"));
            }

            DynamicObject ruleEntry = ruleEntryOpt.get();
            long commonfilterId = ruleEntry.getLong("commonfilter_id");
            //仅获取选择分录的取数规则
            dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).removeIf((v) -> (Long) v.getPkValue() != ruleEntryId);
            // The rule's entry collection is trimmed to the previewed entry only, so parameter
            // building below sees just that entry; an empty collection after trimming is reported
            // with the same tip.
            if (dataRule.getDynamicObjectCollection(TABLE_KEY_ENTRYENTITY).isEmpty()) {
                throw new _PreviewException(ResManager.loadKDString("根据核算组织获取的取数规则不包含预览选择的取数规则。", "ReconciliationPreviewFormPlugin_11", "fi-frm-formplugin"));
            }

            // The detail model for the chosen entry gets its assist data for this org before
            // custom parameters are converted.
            BizReconPlanDetailModel detail = ReconciliationUtil.getDetailModel(planModel, planDetailId);
            ReconciliationUtil.planDetailAssist(detail, orgId);
            CustomParamUtil.setCustomParam(paramModel, dataRule);

            AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(paramModel, detail, orgId);
            List<BizDataParam> bizDataParams = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, detail.getAmountTypeList(),
                paramModel, orgId, planModel.getReconAmountType());
            // The parameter list is filtered again by rule entry id, and the first remaining
            // parameter is the one that is queried.
            bizDataParams = bizDataParams.stream().filter(bizDataParam -> bizDataParam.getSourceConfig().getRuleEntryId() == ruleEntryId)
                .collect(Collectors.toList());

            // Type 1 makes the catch block show an error notification instead of a tip.
            if (bizDataParams.isEmpty() || bizDataParams.get(0).getSourceConfig() == null) {
                throw new _PreviewException(ResManager.loadKDString("系统内部错误：获取BizDataParam失败，请联系管理员。", "ReconciliationPreviewFormPlugin_13", "fi-frm-formplugin"),
                    1);
            }
            CustomParamUtil.setCustomParam(paramModel, dataRule);//设置自定义参数
            CustomParamUtil.paramConversion(paramModel, detail, orgId);

            BizDataParam bizDataParam = bizDataParams.get(0);
            BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
            // The bill filter from the screen always replaces the source config's filter; with no
            // JSON an empty CRCondition is used.
            String dataFilterJson = (String) this.getModel().getValue(DATA_FILTER + "_tag");
            CRCondition billCondition = null;
            if (StringUtils.isEmpty(dataFilterJson)) {
                billCondition = new CRCondition();
            } else {
                billCondition = SerializationUtils.fromJsonString(dataFilterJson, CRCondition.class);
            }
            sourceConfig.setBillFilter(billCondition);

            // The common filter of the chosen rule entry is loaded so its dimension and
            // assist-property settings become filters on the parameter.
            DynamicObject reconCommonFilter =BusinessDataServiceHelper.loadSingleFromCache(commonfilterId,
                    "frm_rec_common_filter");
            //维度与辅助属性配置转为过滤条件对象
            ReconciliationParmUtil.buildDimsAndItemClassPropFilter(detail, paramModel, bizDataParam,reconCommonFilter);

            bizDataParam.setAcctOrgID(orgId);

            String entityName = formShowParameter.getCustomParam(BIZ_OBJ);
            String amountExpr = formShowParameter.getCustomParam(AMOUNT);
            // The handler gets the entity and amount formula from the show parameters, the
            // difference filter (null for "query all") and the row limit from the querytop field.
            BizDataServicePreviewHandler previewHandler = new BizDataServicePreviewHandler(entityName, amountExpr);
            previewHandler.setDiffFilter(diffFilter);
            previewHandler.setQueryTop((Integer) this.getModel().getValue("querytop"));
            // 未设置业务组织时，取核算组织在账簿中对应的业务组织
            if (paramModel.getBizOrgIds().size() == 0) {
                // With no business orgs set, the FRM account book's business orgs for this app,
                // org and book type are used; if there are none, the accounting org itself is
                // used.
                RecAccountBookResult accountBookResultFromFrm = RecAccountBookUtil
                    .getAccountBookResultFromFRM((((DynamicObject) this.getModel().getValue(KEY_APP)).getString("number")), orgId, paramModel.getBookTypeId(),
                        false);
                if (accountBookResultFromFrm.getBizIds().size() > 0) {
                    paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
                } else {
                    // 没有对应的业务组织时，以核算组织作为业务组织
                    paramModel.getBizOrgIds().add(orgId);
                }
            }

            // 以界面选择的期间作为取数期间
            paramModel.setPeriodId((Long) this.getModel().getValue("period_id"));
            // The period is set again from period_id, the same selected period written to the
            // model earlier.
            BizDataService bizDataService = new BizDataService(bizDataParam, paramModel);
            bizDataService.setCustomParamService(customParamService);
            List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(8);
            // For account-type assists the allowed assist ids come from the detail's mapping;
            // otherwise they come from the "bizassist" table passed in by the caller.
            if (AssistTypeEnum.Acct == detail.getAssistType()) {
                bizAssistIdSetMapList = AssistMappingUtil.acctBizFilterToBizAssistMap(detail.getBizFilterAssistMapList());
                bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
            } else {
                String bizAssist = formShowParameter.getCustomParam("bizassist");
                if (StringUtils.isNotEmpty(bizAssist)) {
                    // The table's first row lists dimension keys and each later row holds one
                    // master id per dimension. For example, head [A, B] with rows [1, 2] and [3,
                    // 4] gives A: {1, 3} and B: {2, 4}.
                    List<List<Object>> bizAssistTable = SerializationUtils.fromJsonString(bizAssist, List.class);
                    List<Object> head = bizAssistTable.get(0);
                    // Combinations only matter when there are at least two data rows and two
                    // dimensions; otherwise the per-dimension sets below are enough.
                    boolean needJoinAssistGroup = bizAssistTable.size() > 2 && head.size() > 1;
                    Map<String, Set<Object>> assistMap = new HashMap<>(head.size());
                    for (int i = 1; i < bizAssistTable.size(); i++) {
                        List<Object> bodyRow = bizAssistTable.get(i);
                        for (int j = 0; j < bodyRow.size(); j++) {
                            Set<Object> masterIdSet = assistMap.computeIfAbsent(head.get(j).toString(), dimKey -> new HashSet<>());
                            masterIdSet.add(Long.valueOf(bodyRow.get(j).toString()));
                        }
                    }

                    if (needJoinAssistGroup) {
                        // Each dimension key becomes a long column "f" + key with dots as
                        // underscores + "_mid"; key "x.y" gives "fx_y_mid".
                        List<Field> rowMetaField = new ArrayList<>(head.size());
                        List<String> selectFields = new ArrayList<>(10);
                        for (Object dimKey : head) {
                            String fieldkey = "f" + dimKey.toString().replace(".", "_") + "_mid";
                            rowMetaField.add(new Field(fieldkey, DataType.LongType));
                            selectFields.add(fieldkey);
                        }
                        RowMeta rowMeta = new RowMeta(rowMetaField.toArray(new Field[0]));
                        // Each data row becomes one row of master ids, so the DataSet holds
                        // exactly the allowed combinations.
                        DataSetBuilder builder = Algo.create("frm_preview_assistgroup").createDataSetBuilder(rowMeta);
                        for (int i = 1; i < bizAssistTable.size(); i++) {
                            List<Object> bodyRow = bizAssistTable.get(i);
                            Object[] valArray = bodyRow.stream().map(id -> Long.valueOf(id.toString())).toArray();
                            builder.append(valArray);
                        }
                        DataSet assistMasterDataSet = builder.build();

                        for (Object dimKey : head) {
                            String fieldkey = "f" + dimKey.toString().replace(".", "_");
                            String[] entitySplit = dimKey.toString().split("\\.");
                            String entityId = "";
                            // If the key's first segment is a base-data type, the second segment
                            // is the entity; anything else is looked up among assistant-data
                            // details.
                            if (AssistDataType.isBaseDataType(entitySplit[0])) {
                                entityId = entitySplit[1];
                            } else {//辅助资料，查辅助资料分录获取
                                entityId = "bos_assistantdata_detail";
                            }
                            DataSet dataSet = QueryServiceHelper.queryDataSet("frm_preview_assistgroup", entityId, "id,masterid",
                                new QFilter[] {new QFilter("masterid", "in", assistMap.get(dimKey.toString()))}, "");
                            // Joining on master id adds that dimension's record id as "f…_id".
                            // selectFields grows after each join, so later joins carry the earlier
                            // id columns forward.
                            assistMasterDataSet =
                                assistMasterDataSet.join(dataSet).on(fieldkey + "_mid", "masterid").select(selectFields.toArray(new String[0]),
                                    new String[] {"id " + fieldkey + "_id"}).finish();
                            selectFields.add(fieldkey + "_id");
                        }

                        // The finished combination set is handed to the service so rows are
                        // limited to allowed tuples, not just allowed values per dimension.
                        bizDataService.registerFilterByAssistGroup(assistMasterDataSet);
                    }

                    Map<String, Set<Long>> assistQueryMap = new HashMap<>(8);
                    String assist = formShowParameter.getCustomParam("assist");
                    // Fills assistQueryMap with ids to query, using the caller's "assist"
                    // parameter and the detail's mapping. The returned flag decides whether the
                    // business side must be queried.
                    boolean needQuery = AssistMappingUtil
                        .getAssistQueryMap(orgId, detail.getAssistDataMapping(), bizAssist, assist, bizDataParam.getBizAssistIdSetMapList(),
                            assistQueryMap);
                    bizAssistIdSetMapList.add(assistQueryMap);
                    bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
                    bizDataParam.setNeedQueryBiz(needQuery);
                }
            }

            // The grid columns must be created before the data is sent, because setGridData's data
            // index refers to those columns.
            bizDataService.preview(previewHandler);
            List<BizDataServicePreviewHandler.Column> columnLst = previewHandler.getColumns();
            this.createGrid(columnLst);
            this.setGridData(columnLst, previewHandler.getDataLst());

            // Each element of the handler's executed filters is combined with AND. The groups are
            // joined with " OR" and a line break, the last without it, so two groups give "(f1)
            // OR\n(f2) ".
            StringBuilder explainFilter = new StringBuilder();
            List<QFilter[]> allExecFilters = previewHandler.getAllExecFilters();
            for (int i = 1; i <= allExecFilters.size(); i++) {
                QFilter[] execFilters = allExecFilters.get(i - 1);
                QFilter perFilter = null;
                // The AND chain is built on a copy of the first filter, not on the instance held
                // in the handler's list.
                for (QFilter qFilter : execFilters) {
                    if (perFilter == null) {
                        perFilter = qFilter.copy();
                    } else {
                        perFilter = perFilter.and(qFilter);
                    }
                }

                if (perFilter != null) {
                    if (i == allExecFilters.size()) {
                        explainFilter.append("(").append(this.tranExpression(perFilter.toString())).append(") ");
                    } else {
                        explainFilter.append("(").append(this.tranExpression(perFilter.toString())).append(") OR\n");
                    }
                }
            }

            // The description is written only after a successful preview; any failure above leaves
            // the previous text in place.
            this.getModel().setValue("recfilterdesc", explainFilter.toString());
        } catch (_PreviewException e) {
            // Type 1 marks internal errors, shown as errors; every other type is an expected case,
            // shown as a tip.
            if (e.getType() == 1) {
                this.getView().showErrorNotification(e.getMessage());
            } else {
                this.getView().showTipNotification(e.getMessage());
            }
        } catch (ParseException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Carries a user-facing message and a severity flag for exec: 0, the default, is shown as a
     * tip and 1 as an error notification.
     */
    private static class _PreviewException extends Exception {
        private static final long serialVersionUID = 1L;
        private int type = 0;

        public _PreviewException(String msg) {
            this(msg, 0);
        }

        public _PreviewException(String msg, int type) {
            super(msg);
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // On every close, the current bill filter, its description and the previewed rule entry id
        // are returned to the parent form.
        Object dataFilterTag = this.getModel().getValue(DATA_FILTER + "_tag");
        Object dataFilterDesc = this.getModel().getValue(DATA_FILTER_DESC);
        Object ruleEntryId = this.getView().getFormShowParameter().getCustomParam("ruleEntryId");
        Map<String, Object> ret = new HashMap<>();
        ret.put("dataFilterTag", dataFilterTag);
        ret.put("dataFilterDesc", dataFilterDesc);
        ret.put("ruleEntryId", ruleEntryId);

        this.getView().returnDataToParent(ret);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new screen starts on the request's current org, and orgChanged then fills the
        // book-related fields from it.
        long curOrgId = RequestContext.get().getOrgId();
        this.getModel().setValue(KEY_ORG, curOrgId);
        this.orgChanged();
    }

    /**
     * Loads the parameter model that the caller passed in (or an empty one) into the page cache,
     * where exec reads it, and copies the caller's values onto the screen.
     */
    @Override
    public void beforeBindData(EventObject e) {
        ReconciliationParamModel paramModel = null;
        String param = this.getView().getFormShowParameter().getCustomParam(MODEL);
        // Without a passed model only the app is preset and currency is locked; org and book
        // fields stay editable.
        if (StringUtils.isEmpty(param)) {
            paramModel = new ReconciliationParamModel();
            this.getView().getPageCache().put(MODEL, SerializationUtils.toJsonString(paramModel));
            this.getModel().setValue(KEY_APP, this.getView().getFormShowParameter().getCustomParam(KEY_APP));
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_CURRENCY});
        } else {
            // With a passed model its first app and org ids fill the screen, and those fields are
            // locked so the preview keeps the caller's context.
            paramModel = SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
            this.getView().getPageCache().put(MODEL, param);
            String appId = paramModel.getAppIds().toArray(new String[0])[0];
            Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
            Long bookTypeId = paramModel.getBookTypeId();
            Long periodId = paramModel.getPeriodId();
            this.getModel().setValue(KEY_APP, appId);
            this.getModel().setValue(KEY_ORG, orgId);
            this.getModel().setValue(KEY_BOOKTYPE, bookTypeId);
            this.getModel().setValue(KEY_PERIOD, periodId);
            this.getModel().setValue(KEY_CURRENCY, paramModel.getCurrency());
            this.getView().setEnable(Boolean.FALSE,
                new String[] {KEY_ORG, KEY_BOOKTYPE, KEY_PERIOD, PLAN_ENTRY_DESC, KEY_CURRENCY});
        }

        // The caller's bill filter JSON and description are loaded into the screen, and
        // beforeClosed hands them back later.
        this.getModel().setValue(DATA_FILTER + "_TAG", this.getView().getFormShowParameter().getCustomParam(DATA_FILTER));
        this.getModel().setValue(DATA_FILTER_DESC, this.getView().getFormShowParameter().getCustomParam(DATA_FILTER_DESC));
        this.getModel().setValue(AMOUNT_DESC, this.getView().getFormShowParameter().getCustomParam(AMOUNT_DESC));
        Long planId = this.getView().getFormShowParameter().getCustomParam("planId");
        this.getModel().setValue("execplan", planId);
        this.getModel().setValue(PLAN_ENTRY, this.getView().getFormShowParameter().getCustomParam("planDetailId"));
        Object account = this.getView().getFormShowParameter().getCustomParam("account");
        if (account != null) {
            String accountStr = String.valueOf(account);
            // An account given as an empty string is shown as the localized "empty" text rather
            // than left blank.
            if (StringUtils.isEmpty(accountStr)) {
                accountStr = ResManager.loadKDString("空", "ReconciliationPlanEntryF7FormPlugin_0", "fi-frm-formplugin");
            }
            this.getModel().setValue(PLAN_ENTRY_DESC, accountStr);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        this.getModel().getEntryCurrentRowIndex(TABLE_KEY_ENTRYENTITY);
        // An org change refills the book fields; a book-type change refills the period fields for
        // that org and book type.
        if (KEY_ORG.equals(key)) {
            this.orgChanged();
        } else if (KEY_BOOKTYPE.equals(key)) {
            // Only enabled account books of the selected org and book type are considered.
            QFilter bookTypeIdFilter = new QFilter("bookstype", "=", this.getModel().getValue("booktype_id"));
            QFilter idFilter = new QFilter("org", "=", this.getModel().getValue("org_id"));
            QFilter statusFilter = new QFilter("enable", "=", "1");
            String acctorgSelectFields = "periodtype.id, curperiod.id, basecurrency.id, startperiod.id";
            DynamicObjectCollection acctBooks =
                QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK, acctorgSelectFields, new QFilter[] {idFilter, statusFilter, bookTypeIdFilter});
            // With no book, period type and period are locked; with exactly one, its period type,
            // current period, base currency and start period are filled in.
            if (acctBooks.size() == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[] {KEY_PERIODTYPE, KEY_PERIOD});
            } else if (acctBooks.size() == 1) {
                DynamicObject acctBook = acctBooks.get(0);
                this.getModel().setValue(KEY_PERIODTYPE, acctBook.getLong("periodtype.id"));
                this.getModel().setValue(KEY_PERIOD, acctBook.getLong("curperiod.id"));
                this.getModel().setValue(KEY_CURRENCY, acctBook.getLong("basecurrency.id"));
                this.getModel().setValue("startperiod", acctBook.getLong("startperiod.id"));
                this.getView().setEnable(Boolean.FALSE, new String[] {KEY_PERIODTYPE, KEY_PERIOD});
            }

            // Period is always re-enabled here, so it stays editable whether zero, one or several
            // books were found.
            this.getView().setEnable(Boolean.TRUE, new String[] {KEY_PERIOD});
        } else if (DATA_FILTER_DESC.equals(key)) {
            // Clearing the bill filter's description also clears the filter and its JSON, so exec
            // then uses an empty condition.
            ChangeData changeData = e.getChangeSet()[0];
            if (StringUtils.isBlank(changeData.getNewValue())) {
                this.getModel().setValue(DATA_FILTER, null);
                this.getModel().setValue(DATA_FILTER + "_tag", null);
            }
        }
    }

    /**
     * Sets up the book fields from the org's enabled account books: none locks them, one fills and
     * locks them, and several leave book type open for the user.
     */
    private void orgChanged() {
        QFilter idFilter = new QFilter("org", "=", this.getModel().getValue("org_id"));
        QFilter statusFilter = new QFilter("enable", "=", "1");
        String acctorgSelectFields = "bookstype.id, periodtype.id, curperiod.id, basecurrency.id, startperiod.id";
        DynamicObjectCollection acctBooks =
            QueryServiceHelper.query(ENTITY_GL_ACCOUNTBOOK, acctorgSelectFields, new QFilter[] {idFilter, statusFilter});
        if (acctBooks.size() == 0) {
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_BOOKTYPE, KEY_PERIODTYPE, KEY_PERIOD});
        } else if (acctBooks.size() == 1) {
            DynamicObject acctBook = acctBooks.get(0);
            this.getModel().setValue(KEY_BOOKTYPE, acctBook.getLong("bookstype.id"));
            this.getModel().setValue(KEY_PERIODTYPE, acctBook.getLong("periodtype.id"));
            this.getModel().setValue(KEY_PERIOD, acctBook.getLong("curperiod.id"));
            this.getModel().setValue(KEY_CURRENCY, acctBook.getLong("basecurrency.id"));
            this.getModel().setValue("startperiod", acctBook.getLong("startperiod.id"));
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_BOOKTYPE, KEY_PERIODTYPE, KEY_PERIOD});
        } else {
            Set<Long> bookTypeIds = new HashSet<>();
            acctBooks.forEach((book) -> bookTypeIds.add(book.getLong("bookstype.id")));
            // The book type ids are cached under the "periodtype" key, and beforeF7Select reads
            // that same key to limit the book type list.
            this.getView().getPageCache().put(KEY_PERIODTYPE, SerializationUtils.serializeToBase64(bookTypeIds));
            this.getView().setEnable(Boolean.TRUE, new String[] {KEY_BOOKTYPE});
            this.getView().setEnable(Boolean.FALSE, new String[] {KEY_PERIODTYPE, KEY_PERIOD});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String name = e.getProperty().getName();
        if (StringUtils.equals(name, KEY_BOOKTYPE)) {
            // The book type list is narrowed only when orgChanged cached a non-empty set, which
            // happens when the org has several books.
            String cacheStr = this.getView().getPageCache().get(KEY_PERIODTYPE);
            if (kd.bos.util.StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = SerializationUtils.deSerializeFromBase64(cacheStr);
                if (ids.size() > 0) {
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                    ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                    listFilterParameter.setFilter(new QFilter("id", "in", ids));
                }
            }
        } else if (StringUtils.equals(name, KEY_PERIOD)) {
            // The period list is narrowed only once a period type is known; the start period, when
            // set, adds the condition id >= start period id.
            Object typeId = this.getModel().getValue("periodtype_id");
            if (typeId != null) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                Object startPeriodId = this.getModel().getValue("startperiod_id");
                List<QFilter> qFilters = new ArrayList<>();
                if (startPeriodId != null) {
                    qFilters.add(new QFilter("id", ">=", startPeriodId));
                }

                qFilters.add(new QFilter("periodtype", "=", typeId));
                listFilterParameter.getQFilters().addAll(qFilters);
            }
        }
    }

    // 生成对账条件的业务解释性描述
    private String tranExpression(String expression) {
        // Makes a readable description of a filter string by replacing each formula variable with
        // the field caption from the bill's field tree, entry entities included; a variable with
        // no matching node keeps its own name.
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = FormulaEngine.extractVariables(expression);
        if ((vars.length != 0) && !StringUtils.isBlank(vars[0])) {
            //配置实体属性树
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            String entityName = this.getView().getFormShowParameter().getCustomParam(BIZ_OBJ);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
            option.setEntityType(mainEntityType);
            option.setReadEntryEntity(true);
            option.setExprType(ExpressionType.Condition);
            option.setFieldType(null);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode rootNode = new TreeNode("", "root", "");
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            rootNode.addChild(tree);
            //对vars中的元素进行排序，目的防止以下情况, {$<AREA>$}替换的时候不会影响为{$<AREA_DETAIL>$}，因为这两个都包含有相同的字样
            List<String> orderVars = new ArrayList<>(10);
            // Variables are sorted longest first, with equal lengths in reverse alphabetical
            // order, so a name is always replaced before any shorter name that it contains.
            for (String var : vars) {
                orderVars.add(var);
            }
            orderVars.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.length() > o2.length()) {
                        return -1;
                    }
                    if (o1.length() < o2.length()) {
                        return 1;
                    }
                    return o2.compareTo(o1);
                }
            });
            // 为了防止公式变量会互相影响到解析结果的问题，所以先用将公共表达式替换为临时变量，解析完变量后再替换为中文名称
            Map<String, String> placeholderCaptions = new HashMap<>(16);
            // Numbered placeholders separate the two steps. The closing "###" stops "###1###" from
            // matching inside "###12###", so the placeholders can be replaced in any map order.
            int i = 1;
            for (String var : orderVars) {
                String placeholder = String.format("###%s###", String.valueOf(i));
                String varCaption = var;
                // When a node is found, the caption is its text; otherwise the variable name
                // itself is used.
                TreeNode node = rootNode.getTreeNode(var, 5);
                if (node != null) {
                    varCaption = node.getText();
                }

                placeholderCaptions.put(placeholder, varCaption);
                expressionDesc = expressionDesc.replace(var, placeholder);
                ++i;
            }
            // Captions go in only after every variable is a placeholder, so a caption containing
            // another variable's name is never rewritten.
            for (Map.Entry<String, String> placeholderCaption : placeholderCaptions.entrySet()) {
                expressionDesc = expressionDesc.replace(placeholderCaption.getKey(), placeholderCaption.getValue());
            }
            return expressionDesc;
        }
        return expressionDesc;
    }

    /**
     * 创建预览表格标题列
     */
    private void createGrid(List<BizDataServicePreviewHandler.Column> columns) {
        // Asks the client to rebuild the grid's columns: a hidden "rk" column, a sequence column,
        // then the handler's columns in order.
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", TABLE_KEY_ENTRYENTITY);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("rk", "rk");
        args.put("seq", FSEQ_NAME);
        args.put("columns", createColumns(columns));
        meta.put("args", new Map[] {args});

        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * The column order here must match getDataIndex, which puts rk at position 0, the sequence at
     * 1 and handler columns from 2.
     */
    private List<Map<String, Object>> createColumns(List<BizDataServicePreviewHandler.Column> columns) {
        List<Map<String, Object>> cols = new ArrayList<>(2 + columns.size());
        cols.add(genRKColumn());
        cols.add(genSeqColumn());
        Iterator<BizDataServicePreviewHandler.Column> colIt = columns.iterator();
        while (colIt.hasNext()) {
            cols.add(createColumn(colIt.next()));
        }
        return cols;
    }

    private Map<String, Object> genSeqColumn() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataIndex", FSEQ_NAME);
        map.put("header", new LocaleString(ResManager.loadKDString("序号", "ReconciliationPreviewFormPlugin_14", "fi-frm-formplugin")));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * The hidden "rk" column keeps position 0 of each row, matching getDataIndex.
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataIndex", "rk");
        map.put("header", new LocaleString("rk"));
        map.put("visible", Boolean.FALSE);
        map.put("width", "50");
        return map;
    }

    private Map<String, Object> createColumn(BizDataServicePreviewHandler.Column column) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataIndex", column.name);
        map.put("header", column.displayName);
        map.put("visible", true);
        return map;
    }

    /**
     * All preview rows are sent in one call with paging metadata; the page count comes from
     * PAGE_ROW.
     */
    private void setGridData(List<BizDataServicePreviewHandler.Column> columns, List<List<Object>> rows) {
        Map<String, Object> data = new HashMap<>();
        data.put("dataindex", this.getDataIndex(columns));
        data.put("rows", rows);
        data.put("datacount", rows.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", PAGE_ROW);
        data.put("pageindex", 1);
        // For example, 101 rows give pagecount 3 with 50 rows per page.
        int pageCount = this.getPageCount(PAGE_ROW, rows.size());
        //总页数
        data.put("pagecount", pageCount);
        data.put("realPageCount", pageCount);
        data.put("rowcount", PAGE_ROW);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(TABLE_KEY_ENTRYENTITY, "data", data);
    }

    /**
     * Ceiling division: 100 rows give 2 pages, 101 rows give 3, and 0 rows give 0.
     */
    private int getPageCount(int pageRow, int total) {
        int pageCount = total / pageRow;
        if (total % pageRow > 0) {
            ++pageCount;
        }

        if (pageCount < 0) {
            pageCount = 0;
        }

        return pageCount;
    }

    /**
     * Maps each column name to its position within a row, in the same order that createColumns
     * sends the columns to the client.
     */
    private Map<String, Integer> getDataIndex(List<BizDataServicePreviewHandler.Column> columns) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(2 + columns.size());
        dataIndex.put("rk", 0);
        dataIndex.put(FSEQ_NAME, 1);
        for (int i = 0; i < columns.size(); i++) {
            dataIndex.put(columns.get(i).name, i + 2);
        }
        return dataIndex;
    }

    /**
     * 获取对账-传参model参数对象
     */
    private ReconciliationParamModel getParamModel() {
        // Requires beforeBindData to have stored MODEL in the page cache; each call returns a
        // newly deserialized instance.
        String param = this.getView().getPageCache().get(MODEL);
        return SerializationUtils.fromJsonString(param, ReconciliationParamModel.class);
    }

}
