/*
 * Reads the bills behind one reconciliation data rule and turns each into a BizDataRow of
 * dimension ids, currency and computed amount. queryDetail drives the work. It parses the amount
 * formula and the bill and entry conditions, and gives every field path they or the dimensions
 * need a column alias. It then queries the bill entity, filtered by org and by period or date, and
 * filters each result row in memory by the conditions, the dimension groups and the currency.
 * preview runs the same path with a handler set that adds a filter, caps the rows and receives
 * columns and values. registerFilterByAssistGroup has to be called before queryDetail for its
 * groups to apply.
 */
package kd.fi.frm.mservice.bizdata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;

/**
 * 业务数据取数：按一行取数规则读单据（组织、期间或业务日期、条件），逐行计算金额公式，并取维度与币别
 */
public class BizDataService {
    /**
     * Alias of the bill id column. The other columns are named f0, f1, and so on, so they never
     * collide with it.
     */
    private static final String BILL_ID = "fbillid";

    private final BizDataParam param;
    private final ReconciliationParamModel paramModel;
    /**
     * Null unless set by the caller or created by preview. While it is null, convert returns
     * expressions unchanged.
     */
    private AbstractCustomParamService customParamService;
    /** The dimension combinations a bill must match: assist key -> id, one map a combination. */
    private List<Map<String, Long>> assistGroups;
    /**
     * Set only while preview runs, so queryDetail behaves differently only during a preview.
     */
    private BizDataServicePreviewHandler previewHandler;

    public BizDataService(BizDataParam param, ReconciliationParamModel paramModel) {
        this.param = param;
        this.paramModel = paramModel;
    }

    /** Puts the values of the rule's custom parameters into its conditions and formulas. */
    public void setCustomParamService(AbstractCustomParamService customParamService) {
        this.customParamService = customParamService;
    }

    /**
     * Takes only bills whose dimensions match one row of the data set, whose "f" + key (dots as
     * "_") + "_id" columns hold the ids.
     */
    public void registerFilterByAssistGroup(DataSet assistGroup) {
        // Replaces any earlier groups. A data set with no rows leaves an empty list, and with an
        // empty list passAssistGroup rejects every bill.
        assistGroups = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (Field field : assistGroup.getRowMeta().getFields()) {
            // Only id columns are kept, so name or number columns in the same data set are
            // ignored.
            if (field.getName().endsWith("_id")) {
                columns.add(field.getName());
            }
        }
        for (Row row : assistGroup) {
            Map<String, Long> group = new LinkedHashMap<>();
            for (String column : columns) {
                // A null id here puts no restriction on that dimension in passAssistGroup.
                group.put(column, row.getLong(column));
            }
            assistGroups.add(group);
        }
    }

    /**
     * Reads the bills as a reconciliation would, with the handler's further filter, its amount
     * formula when it has one and at most its number of rows, and hands it the columns read, the
     * rows and the filters run. A formula or condition that cannot be read throws ParseException.
     */
    public void preview(BizDataServicePreviewHandler handler) throws ParseException {
        previewHandler = handler;
        // the page's own condition may use period parameters that the rule's do not
        CustomParamUtil.addCustomParam(paramModel, SerializationUtils.toJsonString(param.getSourceConfig().getBillFilter()));
        // Parameters are resolved for the accounting org, now including those used by the page's
        // condition.
        customParamService = CustomParamUtil.paramConversion(paramModel, null, param.getAcctOrgID());
        try {
            queryDetail();
        } catch (IllegalArgumentException e) {
            // getFilters reports a missing or unknown period as IllegalArgumentException, which
            // reaches the caller here as ParseException at offset 0.
            throw new ParseException(e.getMessage(), 0);
        } finally {
            // Cleared even on failure, so a later queryDetail on the same service runs without
            // preview behaviour.
            previewHandler = null;
        }
    }

    /**
     * One row per bill that passes the rule, or per entry row when the amount formula or a
     * dimension reads the bill's entries.
     */
    public List<BizDataRow> queryDetail() {
        List<BizDataRow> rows = new ArrayList<>();
        BizDataSourceConfig config = param.getSourceConfig();
        // No query runs when the rule says business data is not needed or names no entity. The
        // result is then an empty list.
        if (!param.isNeedQueryBiz() || config == null || StringUtils.isEmpty(config.getEntityKey())) {
            return rows;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(config.getEntityKey());
        // The preview's own amount expression replaces the configured formula only when it is not
        // blank.
        String amountFormula = previewHandler != null && StringUtils.isNotBlank(previewHandler.getAmountExpr())
                ? previewHandler.getAmountExpr() : config.getAmountFormula();
        BizExpression amount = BizExpression.parse(convert(amountFormula));
        BizExpression billFilter = BizExpression.parse(convert(toScript(config.getBillFilter(), type)));
        BizExpression entryFilter = BizExpression.parse(convert(toScript(config.getEntryFilter(), type)));

        // every path read becomes one query column f0, f1, ...
        Map<String, String> columns = new LinkedHashMap<>();
        // The bill number is read only for preview display, and only when the entity has that
        // field.
        if (previewHandler != null && type.findProperty("billno") != null) {
            column(columns, "billno");
        }
        Set<String> filterKeys = new LinkedHashSet<>();
        for (Map<String, Set<Long>> group : param.getBizAssistIdSetMapList()) {
            filterKeys.addAll(group.keySet());
        }
        // Keys of the filter groups are read as well so that passAssistFilter can test them, but
        // only param's own assist keys go into each row.
        Set<String> assistKeys = new LinkedHashSet<>(param.getAssistKeys());
        assistKeys.addAll(filterKeys);
        for (String assistKey : assistKeys) {
            String field = config.getAssistFields().get(assistKey);
            if (StringUtils.isNotEmpty(field)) {
                column(columns, field);
            }
        }
        if (StringUtils.isNotEmpty(config.getCurrencyField())) {
            column(columns, config.getCurrencyField());
        }
        for (BizExpression expression : new BizExpression[] {amount, billFilter, entryFilter}) {
            for (String variable : expression.getVariables()) {
                column(columns, variable);
            }
        }
        // Rows are kept per entry only when the amount or an output dimension reads an entry.
        // Entry paths used only by conditions or filter keys do not change this.
        boolean perEntry = false;
        for (String variable : amount.getVariables()) {
            perEntry |= isEntryPath(type, variable);
        }
        for (String assistKey : param.getAssistKeys()) {
            String field = config.getAssistFields().get(assistKey);
            perEntry |= StringUtils.isNotEmpty(field) && isEntryPath(type, field);
        }

        // With billno and one dimension field x read, the select becomes "id fbillid,billno f0,x
        // f1".
        StringBuilder select = new StringBuilder("id " + BILL_ID);
        for (Map.Entry<String, String> column : columns.entrySet()) {
            select.append(',').append(column.getKey()).append(' ').append(column.getValue());
        }
        QFilter[] filters = getFilters(config);
        if (previewHandler != null) {
            previewColumns(columns);
            if (previewHandler.getDiffFilter() != null) {
                // The diff filter is appended after the org and time filters, and the full array
                // is also reported to the handler.
                filters = java.util.Arrays.copyOf(filters, filters.length + 1);
                filters[filters.length - 1] = previewHandler.getDiffFilter();
            }
            previewHandler.addExecFilters(filters);
        }
        // Ordered by id so that the rows of one bill come together. Without perEntry, the first of
        // them that passes every test stands for the bill.
        DynamicObjectCollection bills = QueryServiceHelper.query(config.getEntityKey(), select.toString(), filters, "id");
        // A currency of null or 0 means no currency restriction.
        Long currencyFilter = paramModel.getCurrency() == null || paramModel.getCurrency() == 0L ? null : paramModel.getCurrency();
        Set<Object> billsTaken = new HashSet<>();
        for (DynamicObject bill : bills) {
            Object billId = bill.get(BILL_ID);
            // A bill counts as taken only after one of its rows passes, so if its first entry row
            // fails the entry condition, a later row can still stand for it. Once the preview is
            // full, the remaining rows are still iterated but skipped.
            if (!perEntry && billsTaken.contains(billId) || previewHandler != null && previewHandler.isFull()) {
                continue;
            }
            Map<String, Object> values = new HashMap<>();
            for (Map.Entry<String, String> column : columns.entrySet()) {
                values.put(column.getKey(), bill.get(column.getValue()));
            }
            // Conditions read values by path from the map filled above. A path that was not
            // selected yields null.
            if (!billFilter.test(values::get) || !entryFilter.test(values::get) || !passAssistFilter(config, values)) {
                continue;
            }
            // Falls back to the rule's currency when no currency field is configured or the bill's
            // value is null.
            Long currencyId = StringUtils.isEmpty(config.getCurrencyField()) ? param.getCurrencyId()
                    : FrmRowUtil.toLong(values.get(config.getCurrencyField()));
            if (currencyId == null) {
                currencyId = param.getCurrencyId();
            }
            if (currencyFilter != null && !currencyFilter.equals(currencyId)) {
                continue;
            }
            List<Object> assistValues = new ArrayList<>(param.getAssistKeys().size());
            for (String assistKey : param.getAssistKeys()) {
                String field = config.getAssistFields().get(assistKey);
                assistValues.add(StringUtils.isEmpty(field) ? null : FrmRowUtil.toLong(values.get(field)));
            }
            billsTaken.add(billId);
            // The bill is marked as taken only here, after every test has passed.
            rows.add(new BizDataRow(assistValues, currencyId, amount.evaluateAmount(values::get), billId));
            if (previewHandler != null) {
                List<Object> shown = new ArrayList<>(columns.size() + 1);
                for (String path : columns.keySet()) {
                    shown.add(values.get(path));
                }
                // The amount goes last, matching the "amount" column that previewColumns adds
                // after the path columns.
                shown.add(rows.get(rows.size() - 1).getAmount());
                previewHandler.addRow(shown);
            }
        }
        return rows;
    }

    /**
     * The first use fixes the alias: paths billno and then x get f0 and f1, and a repeated x keeps
     * f1.
     */
    private static void column(Map<String, String> columns, String path) {
        if (!columns.containsKey(path)) {
            columns.put(path, "f" + columns.size());
        }
    }

    /** The preview's columns: each path read, captioned by its field, then the amount. */
    private void previewColumns(Map<String, String> columns) {
        // Captions come from the preview's entity, which can be a different entity from the
        // rule's.
        MainEntityType shownType = EntityMetadataCache.getDataEntityType(previewHandler.getEntityNumber());
        for (Map.Entry<String, String> column : columns.entrySet()) {
            String[] path = column.getKey().split("\\.");
            // an entry's field is named by the part after the entry, any other field by its first part
            boolean inEntry = path.length > 1 && shownType.findProperty(path[0]) instanceof kd.bos.entity.property.EntryProp;
            DynamicProperty property = shownType.findProperty(path[inEntry ? 1 : 0]);
            // A nested path is captioned with its field's name followed by the path in brackets.
            // An unknown field is captioned with the path itself.
            previewHandler.addColumn(column.getValue(), property == null ? column.getKey()
                    : property.getDisplayName().getLocaleValue() + (path.length > 1 ? "(" + column.getKey() + ")" : ""));
        }
        previewHandler.addColumn("amount", ResManager.loadKDString("金额", "BizDataService_2", "fi-frm-mservice"));
    }

    private String convert(String expression) {
        return customParamService == null ? expression : customParamService.convert(expression);
    }

    /**
     * Passes when no groups were registered, or when some group agrees with the bill on every
     * dimension for which that group gives a non-null id. A group's column is "f" + key with dots
     * as "_" + "_id", so key a.b is looked up as fa_b_id.
     */
    private boolean passAssistGroup(BizDataSourceConfig config, Map<String, Object> values) {
        if (assistGroups == null) {
            return true;
        }
        for (Map<String, Long> group : assistGroups) {
            boolean pass = true;
            for (Map.Entry<String, String> assist : config.getAssistFields().entrySet()) {
                Long id = group.get("f" + assist.getKey().replace(".", "_") + "_id");
                if (id != null && !id.equals(FrmRowUtil.toLong(values.get(assist.getValue())))) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both checks must pass. Within one id-set group, every dimension must hold one of the listed
     * ids, and a dimension that the source does not map fails the group. Any single passing group
     * is enough, and an empty group list means no restriction.
     */
    private boolean passAssistFilter(BizDataSourceConfig config, Map<String, Object> values) {
        if (!passAssistGroup(config, values)) {
            return false;
        }
        if (param.getBizAssistIdSetMapList().isEmpty()) {
            return true;
        }
        for (Map<String, Set<Long>> group : param.getBizAssistIdSetMapList()) {
            boolean pass = true;
            for (Map.Entry<String, Set<Long>> assist : group.entrySet()) {
                String field = config.getAssistFields().get(assist.getKey());
                Long value = StringUtils.isEmpty(field) ? null : FrmRowUtil.toLong(values.get(field));
                if (value == null || !assist.getValue().contains(value)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                return true;
            }
        }
        return false;
    }

    /**
     * The org filter and the time filter of the kind of amount: debit and credit read the period,
     * opening balances what came before it, closing balances everything up to its end; init
     * amounts are not limited in time.
     */
    private QFilter[] getFilters(BizDataSourceConfig config) {
        List<QFilter> filters = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(config.getOrgField())) {
            // Business orgs from the reconciliation parameters take precedence. The accounting org
            // is used only when none are given.
            Set<Long> orgIds = new LinkedHashSet<>(paramModel.getBizOrgIds());
            if (orgIds.isEmpty() && param.getAcctOrgID() != null) {
                orgIds.add(param.getAcctOrgID());
            }
            filters.add(new QFilter(config.getOrgField(), QCP.in, orgIds));
        }
        BizDataTypeEnum dataType = config.getDataType();
        // Init amounts, or rules without a data type, get only the org filter and need no period.
        if (dataType == null || dataType == BizDataTypeEnum.Init) {
            return filters.toArray(new QFilter[0]);
        }
        Long periodId = paramModel.getPeriodId();
        if (periodId == null || periodId == 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("对账参数缺少会计期间。", "BizDataService_0", "fi-frm-mservice"));
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", QCP.equals, periodId).toArray());
        if (period == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("会计期间%s不存在。", "BizDataService_1",
                    "fi-frm-mservice"), periodId));
        }
        Date begin = period.getDate("begindate");
        // The day after the period's end, so "< next" covers the whole last day even when the
        // stored date carries a time.
        Date next = DateUtil.addDay(period.getDate("enddate"), 1);
        if (StringUtils.isNotEmpty(config.getPeriodField())) {
            String field = config.getPeriodField();
            switch (dataType) {
                case BeginBalance:
                    // Periods that start before this one, that is, every earlier period.
                    filters.add(new QFilter(field + ".begindate", "<", begin));
                    break;
                case EndBalance:
                    // Periods that start no later than this one, so this period is included.
                    filters.add(new QFilter(field + ".begindate", "<=", begin));
                    break;
                default:
                    // Debit, credit and any other type read exactly this period.
                    filters.add(new QFilter(field, QCP.equals, periodId));
                    break;
            }
        } else if (StringUtils.isNotEmpty(config.getDateField())) {
            String field = config.getDateField();
            switch (dataType) {
                case BeginBalance:
                    filters.add(new QFilter(field, "<", begin));
                    break;
                case EndBalance:
                    filters.add(new QFilter(field, "<", next));
                    break;
                default:
                    // The half-open range from begin up to next covers the period's days.
                    filters.add(new QFilter(field, ">=", begin));
                    filters.add(new QFilter(field, "<", next));
                    break;
            }
        }
        return filters.toArray(new QFilter[0]);
    }

    /** The condition's filter rows and expression as one script, its product functions resolved, or empty. */
    private String toScript(CRCondition condition, MainEntityType type) {
        if (condition == null) {
            return "";
        }
        // a long id list comes back once per part of it, and a bill may meet any of them
        List<String> parts = CommonFilterAnalyseUtil.dealLeafFormular(null, condition.buildFullFormula(type), param,
                paramModel.isInit(), "0", "0", 2000, false);
        // Each part is bracketed before the or-join, so an or inside one part cannot bind with its
        // neighbour.
        return parts.size() == 1 ? parts.get(0) : "(" + String.join(") or (", parts) + ")";
    }

    /** A path whose first field sits in an entry of the bill. */
    private static boolean isEntryPath(MainEntityType type, String path) {
        // Only the first segment of the path decides.
        String first = path.split("\\.")[0];
        DynamicProperty property = type.getProperty(first);
        // A first field that is not on the bill header is looked up deeper. It counts as an entry
        // field when its parent is not the bill itself.
        if (property == null) {
            property = type.findProperty(first);
            return property != null && property.getParent() != null && !type.getName().equals(property.getParent().getName());
        }
        // A header-level property makes an entry path only when it is itself an entry, as with
        // entry.field.
        return property instanceof kd.bos.entity.property.EntryProp;
    }

}
