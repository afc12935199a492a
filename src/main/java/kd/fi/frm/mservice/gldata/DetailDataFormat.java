/*
 * Defines the layout of difference-detail rows and moves them between Algo cached data sets, the
 * frm_detail_vch table and in-memory Row lists. A row is an Object array in FIELDS order, followed
 * by one Long column per plan dimension; createRowMeta builds the matching meta, and cacheRows,
 * toRows and saveTable write rows out. getDiffList and getExportDataSet read the rows back,
 * choosing table or cache by enableMore, and can append the agreeing rows kept under AMOUNT_CACHE
 * when the NOT_ALL flag reads "true". For display, initAssistIndexMap maps bizassist positions to
 * plan dimension keys, initBaseData batch-loads names, voucher numbers and accounts, and
 * getBizAssist joins one row's names.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 差异明细行的格式与存取。一行是一张单据与一条凭证分录（或其一）：
 * pid/rid/nodesize 组成树（pid 0 为一组的首行，多于一对的组有一个合计行与其子行），
 * 单据列 billorg、bizdc、billid、billentryid、billno、billentity、billamount、ruleentryid，
 * 凭证列 vchid、vchno、vchentryid、vchdc、glamount、rptvchid、rptvchno，
 * 比较列 account、currency、bizamt、glamt、diff，另有 detailtype、sourcetype、isequal，
 * 以及方案各维度的业务值 bizassist1..n（顺序同方案维度）。
 * 明细任务把差异行写成缓存数据集（结果缓存 "ai_gldata3_resultCache_" + 任务 id），一致的行另存
 * （"ai_gldata3_amountCache_" + 任务 id），页面打开时的差异行还写入表 t_frm_detail_vch（实体
 * frm_detail_vch：表头 id 即任务 id，分录为各行），页面读完即删。
 */
public class DetailDataFormat {
    private static final Log log = LogFactory.getLog(DetailDataFormat.class);

    /**
     * This prefix plus the task id is the result-cache key whose value is the cache id of the
     * difference rows.
     */
    public static final String RESULT_CACHE = "ai_gldata3_resultCache_";
    /**
     * This prefix plus the task id holds the cache id of the rows that agree.
     */
    public static final String AMOUNT_CACHE = "ai_gldata3_amountCache_";
    /**
     * When the key built from this prefix plus the task id reads "true", addEqualRows appends the
     * agreeing rows.
     */
    public static final String NOT_ALL = "DETAIL_NOT_ALL:";
    public static final String SUMMERY = ".detail.summery";
    public static final String EXPORT = ".detail.export";
    public static final String ASSIST_PREFIX = "bizassist";
    static final String TABLE_ENTITY = "frm_detail_vch";

    /** The fixed columns of a detail row, followed by bizassist1..n. */
    public static final String[] FIELDS = {"pid", "rid", "nodesize", "detailtype", "sourcetype", "isequal",
        "billorg", "bizdc", "billid", "billentryid", "billno", "billentity", "billamount", "ruleentryid",
        "vchid", "vchno", "vchentryid", "vchdc", "glamount", "rptvchid", "rptvchno",
        "account", "currency", "bizamt", "glamt", "diff"};
    /**
     * TYPES is paired with FIELDS by position and has the same 26 entries; for example, index 2,
     * nodesize, is IntegerType. createRowMeta and readTable rely on this pairing, so a column
     * change must be made in both arrays.
     */
    private static final DataType[] TYPES = {DataType.LongType, DataType.LongType, DataType.IntegerType, DataType.StringType,
        DataType.IntegerType, DataType.IntegerType,
        DataType.LongType, DataType.IntegerType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.StringType,
        DataType.BigDecimalType, DataType.LongType,
        DataType.StringType, DataType.StringType, DataType.LongType, DataType.IntegerType, DataType.BigDecimalType,
        DataType.StringType, DataType.StringType,
        DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /** The columns of the rows getExportDataSet gives. */
    private static final String[] EXPORT_FIELDS = {"pid", "billorg", "billentity", "billno", "billassist", "billamount",
        "bizdc", "acctnum", "vchno", "dc", "bizamt", "glamt", "diff", "billid", "vchid", "entryname"};
    /**
     * EXPORT_TYPES is paired with EXPORT_FIELDS by position: 16 columns, where vchid and entryname
     * are strings.
     */
    private static final DataType[] EXPORT_TYPES = {DataType.LongType, DataType.LongType, DataType.StringType,
        DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.IntegerType, DataType.StringType,
        DataType.StringType, DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
        DataType.LongType, DataType.StringType, DataType.StringType};

    /** The row layout with n dimension columns. */
    public static RowMeta createRowMeta(int assistCount) {
        // copyOf pads both arrays with nulls, and the loop fills that tail. With assistCount 2
        // there are 28 columns: bizassist1 at index 26 and bizassist2 at index 27, both LongType.
        String[] names = Arrays.copyOf(FIELDS, FIELDS.length + assistCount);
        DataType[] types = Arrays.copyOf(TYPES, TYPES.length + assistCount);
        for (int i = 1; i <= assistCount; i++) {
            names[FIELDS.length + i - 1] = ASSIST_PREFIX + i;
            types[FIELDS.length + i - 1] = DataType.LongType;
        }
        return RowMetaFactory.createRowMeta(names, types);
    }

    /** The position of a fixed column in a row. */
    public static int indexOf(String field) {
        // The result is -1 for any bizassist column or unknown name, because only FIELDS is
        // searched.
        return Arrays.asList(FIELDS).indexOf(field);
    }

    /** Keeps the rows as a cached data set and returns its id. */
    public static String cacheRows(int assistCount, List<Object[]> rows) {
        // Each row must hold 26 + assistCount values in column order.
        DataSetBuilder builder = Algo.create(DetailDataFormat.class.getName()).createDataSetBuilder(createRowMeta(assistCount));
        for (Object[] row : rows) {
            builder.append(row);
        }
        // The returned id is what readCache later resolves, through the value AppCacheHelper keeps
        // under a key.
        CachedDataSet cached = builder.build().cache(new CacheHint());
        return cached.getCacheId();
    }

    /** The rows as data-set rows, in order. */
    public static List<Row> toRows(int assistCount, List<Object[]> rows) {
        DataSetBuilder builder = Algo.create(DetailDataFormat.class.getName()).createDataSetBuilder(createRowMeta(assistCount));
        for (Object[] row : rows) {
            builder.append(row);
        }
        List<Row> list = new ArrayList<>(rows.size());
        // The data set is closed once its rows have been copied into the list.
        try (DataSet dataSet = builder.build()) {
            for (Row row : dataSet) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * Stores the rows of the task in t_frm_detail_vch: one frm_detail_vch whose id is the task id,
     * one entry row per detail row, the dimension values as a JSON array.
     */
    public static void saveTable(long taskId, String batchNo, Long orgId, Long periodId, Long planDetailId, int diffType,
                                 List<String> assistKeys, List<Object[]> rows) {
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(TABLE_ENTITY);
        // The head id is the task id, which is how readTable finds the rows again.
        head.set("id", taskId);
        head.set("batchno", batchNo);
        head.set("org", orgId);
        head.set("period", periodId);
        head.set("plandetailid", planDetailId);
        head.set("difftype", diffType);
        // The dimension keys are kept so that readTable knows how many bizassist columns to
        // rebuild.
        head.set("assistkeys", SerializationUtils.toJsonString(assistKeys));
        head.set("createtime", new Date());
        DynamicObjectCollection entries = head.getDynamicObjectCollection("entryentity");
        // seq counts from 1 in row order, and readTable sorts by it to restore that order.
        int seq = 1;
        for (Object[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", seq++);
            for (int i = 0; i < FIELDS.length; i++) {
                entry.set(FIELDS[i], row[i]);
            }
            List<Object> values = new ArrayList<>(assistKeys.size());
            // The columns after FIELDS, bizassist1..n, go in order into one JSON array; for two
            // dimensions that is, for example, [1001,1002].
            for (int i = FIELDS.length; i < row.length; i++) {
                values.add(row[i]);
            }
            entry.set("assistvals", SerializationUtils.toJsonString(values));
        }
        // One save stores the head together with all its entries.
        SaveServiceHelper.save(new DynamicObject[] {head});
    }

    /** The rows of the task kept in t_frm_detail_vch, or null when the table has none for it. */
    private static List<Row> readTable(String taskId, List<String> fieldNamesOut) {
        // A task id that is not numeric makes Long.valueOf throw NumberFormatException.
        QFilter idFilter = new QFilter("id", QCP.equals, Long.valueOf(taskId));
        DynamicObject head = QueryServiceHelper.queryOne(TABLE_ENTITY, "id,assistkeys", idFilter.toArray());
        if (head == null) {
            return null;
        }
        List<String> assistKeys = parseKeys(head.getString("assistkeys"));
        // Each entry field is aliased to its own name, so entry.get(field) works on the flat query
        // result.
        StringBuilder select = new StringBuilder("entryentity.assistvals assistvals");
        for (String field : FIELDS) {
            select.append(",entryentity.").append(field).append(' ').append(field);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject entry : QueryServiceHelper.query(TABLE_ENTITY, select.toString(), idFilter.toArray(), "entryentity.seq")) {
            // With entries skipped this way, a task stored with no entries reads back as an empty
            // list rather than null.
            if (entry.get("rid") == null || entry.getLong("rid") == 0L) {
                continue;
            }
            Object[] row = new Object[FIELDS.length + assistKeys.size()];
            for (int i = 0; i < FIELDS.length; i++) {
                // The query may return other numeric types, so each value is converted back to the
                // type its column declares.
                row[i] = convert(entry.get(FIELDS[i]), TYPES[i]);
            }
            JSONArray values = StringUtils.isBlank(entry.getString("assistvals")) ? new JSONArray()
                    : JSON.parseArray(entry.getString("assistvals"));
            for (int i = 0; i < assistKeys.size(); i++) {
                // Positions beyond the stored array become null, and any extra JSON values are
                // ignored.
                row[FIELDS.length + i] = i < values.size() ? values.getLong(i) : null;
            }
            rows.add(row);
        }
        // fieldNamesOut is only filled on success; a null return leaves it untouched.
        fieldNamesOut.clear();
        fieldNamesOut.addAll(Arrays.asList(createRowMeta(assistKeys.size()).getFieldNames()));
        return toRows(assistKeys.size(), rows);
    }

    private static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case LongType:
                // For example, an Integer in a Long column becomes a long, and the string "12"
                // becomes 12. A string that is not a number throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case IntegerType:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case BigDecimalType:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            default:
                return value.toString();
        }
    }

    private static List<String> parseKeys(String json) {
        // A blank value means the task was stored with no dimension columns.
        return StringUtils.isBlank(json) ? new ArrayList<>() : JSON.parseArray(json, String.class);
    }

    /** The rows of a cached data set, or null when it is gone. */
    private static List<Row> readCache(String key, List<String> fieldNamesOut) {
        String cacheId = AppCacheHelper.getResultCache(key);
        // An empty value means no data set was cached under this key.
        if (StringUtils.isEmpty(cacheId)) {
            return null;
        }
        CachedDataSet cached;
        try {
            cached = Algo.getCacheDataSet(cacheId);
        } catch (RuntimeException e) {
            log.warn("detail rows lost: " + key, e);
            return null;
        }
        // null is allowed here; addEqualRows passes it because the columns are already known.
        if (fieldNamesOut != null) {
            fieldNamesOut.clear();
            fieldNamesOut.addAll(Arrays.asList(cached.getRowMeta().getFieldNames()));
        }
        // All rows are copied into a new modifiable list, so callers can append the agreeing rows.
        return new ArrayList<>(cached.getList(0, cached.getRowCount()));
    }

    /**
     * The difference rows of the task, from the table when the detail runs in the many-data mode
     * (enableMore) and from the cache otherwise, each falling back on the other; with flag also
     * the rows that agree. Never null; fieldNamesOut gets the columns.
     */
    public static List<Row> getDiffList(boolean enableMore, List<String> fieldNamesOut, String batchNo, String taskId,
                                        boolean flag) {
        if (StringUtils.isEmpty(taskId)) {
            return new ArrayList<>();
        }
        // With enableMore the order is table then cache; without it, the order is cache then
        // table.
        List<Row> rows = enableMore ? readTable(taskId, fieldNamesOut) : null;
        if (rows == null) {
            rows = readCache(RESULT_CACHE + taskId, fieldNamesOut);
        }
        // The !enableMore test avoids querying the table a second time after it already returned
        // null.
        if (rows == null && !enableMore) {
            rows = readTable(taskId, fieldNamesOut);
        }
        if (rows == null) {
            return new ArrayList<>();
        }
        // The agreeing rows are appended after the difference rows.
        if (flag) {
            addEqualRows(taskId, rows);
        }
        return rows;
    }

    /** The cached difference rows of the task (with flag also those that agree); never null. */
    public static List<Row> initCacheRowList(List<String> fieldNamesOut, String taskId, Boolean flag) {
        // batchNo is passed as null and enableMore as false, so the cache is read first; a null
        // flag counts as false.
        return getDiffList(false, fieldNamesOut, null, taskId, Boolean.TRUE.equals(flag));
    }

    /** Adds the rows that agree, when the run left them out of its result. */
    private static void addEqualRows(String taskId, List<Row> rows) {
        // Unless the flag reads exactly "true", the list is left as it is.
        if (!"true".equals(AppCacheHelper.getResultCache(NOT_ALL + taskId))) {
            return;
        }
        // A missing or lost amount cache adds nothing.
        List<Row> equal = readCache(AMOUNT_CACHE + taskId, null);
        if (equal != null) {
            rows.addAll(equal);
        }
    }

    /**
     * The rows of the task for an export, one per detail row: pid, billorg, billentity (its
     * name), billno, billassist (names), billamount, bizdc, acctnum (the account id), vchno, dc,
     * bizamt, glamt, diff, billid, vchid, entryname. With showAll the rows that agree come too.
     * Null when the rows of the task are gone.
     */
    public static DataSet getExportDataSet(boolean enableMore, String taskId, String batchNo, Long recPlanId,
                                           ReconciliationParamModel paramModel, boolean showAll) {
        if (StringUtils.isEmpty(taskId)) {
            return null;
        }
        List<String> fieldNames = new ArrayList<>();
        // Unlike getDiffList, there is no table fallback without enableMore, so rows held only in
        // the table give null here.
        List<Row> rows = enableMore ? readTable(taskId, fieldNames) : null;
        if (rows == null) {
            rows = readCache(RESULT_CACHE + taskId, fieldNames);
        }
        if (rows == null) {
            return null;
        }
        if (showAll) {
            addEqualRows(taskId, rows);
        }
        Map<Integer, String> indexAssistMap = initAssistIndexMap(recPlanId, paramModel);
        Map<String, Map<String, String>> names = new HashMap<>();
        Map<String, String> vchMap = new HashMap<>();
        // Names, voucher numbers and accounts are loaded once for all rows, before the loop.
        // isVchIdStr is false so that voucher numbers are looked up, and the account map is not
        // kept.
        initBaseData(rows, fieldNames, indexAssistMap, names, vchMap, new HashMap<>(), false);
        Map<String, String> entityNames = new HashMap<>();
        DataSetBuilder builder = Algo.create(DetailDataFormat.class.getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(EXPORT_FIELDS, EXPORT_TYPES));
        for (Row row : rows) {
            // A billid of 0 means the row has no bill side, so the bill columns 2 to 6 stay null.
            long billId = FrmRowUtil.getLongVal(row, "billid", 0L);
            String vchId = FrmRowUtil.getStringVal(row, "vchid");
            String entity = FrmRowUtil.getStringVal(row, "billentity");
            Object[] values = new Object[EXPORT_FIELDS.length];
            values[0] = FrmRowUtil.getLongVal(row, "pid", 0L);
            values[1] = FrmRowUtil.getLongVal(row, "billorg", 0L);
            if (billId != 0L) {
                // Each entity's display name is looked up once and reused through entityNames.
                values[2] = entityNames.computeIfAbsent(entity, DetailDataFormat::entityName);
                values[3] = row.getString("billno");
                values[4] = getBizAssist(indexAssistMap, names, row);
                values[5] = row.getBigDecimal("billamount");
                values[6] = row.getInteger("bizdc");
            }
            long account = FrmRowUtil.getLongVal(row, "account", 0L);
            // The account id is exported as text, and 0 becomes null.
            values[7] = account == 0L ? null : String.valueOf(account);
            if (StringUtils.isNotEmpty(vchId)) {
                // The row's own voucher number wins; otherwise the number from initBaseData is
                // used, which is null when neither exists.
                values[8] = StringUtils.isNotEmpty(row.getString("vchno")) ? row.getString("vchno") : vchMap.get(vchId);
                values[9] = row.getInteger("vchdc");
            }
            values[10] = row.getBigDecimal("bizamt");
            values[11] = row.getBigDecimal("glamt");
            values[12] = row.getBigDecimal("diff");
            values[13] = billId;
            values[14] = vchId;
            // entryname holds the raw entity key, only for rows that have a bill.
            values[15] = billId == 0L ? null : entity;
            builder.append(values);
        }
        return builder.build();
    }

    private static String entityName(String entity) {
        if (StringUtils.isEmpty(entity)) {
            return "";
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        // The result is the entity key itself when the metadata or its display name is missing,
        // and "" for an empty key.
        return type == null || type.getDisplayName() == null ? entity : type.getDisplayName().getLocaleValue();
    }

    /**
     * The plan's dimensions by their position in the rows: n -> assist key of column bizassist n.
     * The plan is the one given, else the one holding the model's plan row.
     */
    public static Map<Integer, String> initAssistIndexMap(Long recPlanId, ReconciliationParamModel paramModel) {
        Long planId = recPlanId;
        // The lookup through the model runs only when the id is null or 0 and a model is given.
        if ((planId == null || planId == 0L) && paramModel != null) {
            planId = getPlanIdByDetail(paramModel.getPlanDetailId());
        }
        // A null plan gives an empty map, so no bizassist column is named.
        BizReconPlanModel plan = planId == null ? null : ReconModelCacheHelper.getPlanModel(String.valueOf(planId));
        Map<Integer, String> indexAssistMap = new LinkedHashMap<>();
        int index = 1;
        for (String assistKey : getAssistKeys(plan)) {
            // Numbering starts at 1 to match bizassist1. For example, keys [k1, k2] give {1=k1,
            // 2=k2}.
            indexAssistMap.put(index++, assistKey);
        }
        return indexAssistMap;
    }

    /** The plan's dimensions in the order of the rows' bizassist columns. */
    public static List<String> getAssistKeys(BizReconPlanModel plan) {
        // The order follows the key order of getAssistFieldKeys, which has to match the order the
        // rows' columns were written in for names to line up.
        return plan == null ? Collections.<String>emptyList() : new ArrayList<>(plan.getAssistFieldKeys().keySet());
    }

    /** The plan that holds the plan row (of any of its three entries), or null. */
    public static Long getPlanIdByDetail(Long planDetailId) {
        if (planDetailId == null || planDetailId == 0L) {
            return null;
        }
        // Each entry is tried in turn, with at most three queries, and the first plan found wins.
        for (String entry : new String[] {"modularentryentity", "assistentry", "basedataentry"}) {
            DynamicObject plan = QueryServiceHelper.queryOne("frm_reconciliation_scheme", "id",
                    new QFilter(entry + ".id", QCP.equals, planDetailId).toArray());
            if (plan != null) {
                return plan.getLong("id");
            }
        }
        return null;
    }

    /**
     * Loads what the rows show by name: the names of their dimension values (assist key -> {id ->
     * name}), the voucher numbers (voucher id -> number; not for vouchers of another system) and
     * the accounts (id -> bd_accountview with number and name).
     */
    public static void initBaseData(List<Row> rows, List<String> fieldNames, Map<Integer, String> indexAssistMap,
                                    Map<String, Map<String, String>> baseDataName, Map<String, String> vchMap,
                                    Map<Object, DynamicObject> acctMaps, boolean isVchIdStr) {
        // Ids are grouped by assist key and deduplicated, so each key needs one name lookup.
        Map<String, Set<Long>> assistIds = new LinkedHashMap<>();
        Set<Long> vchIds = new LinkedHashSet<>();
        Set<Long> accountIds = new LinkedHashSet<>();
        for (Row row : rows) {
            for (Map.Entry<Integer, String> assist : indexAssistMap.entrySet()) {
                String column = ASSIST_PREFIX + assist.getKey();
                // With no field names given, every mapped column is read; otherwise only columns
                // the rows have are read.
                if (fieldNames == null || fieldNames.isEmpty() || fieldNames.contains(column)) {
                    long id = FrmRowUtil.getLongVal(row, column, 0L);
                    if (id != 0L) {
                        assistIds.computeIfAbsent(assist.getValue(), k -> new LinkedHashSet<>()).add(id);
                    }
                }
            }
            String vchId = FrmRowUtil.getStringVal(row, "vchid");
            // With isVchIdStr set, no voucher numbers are collected at all.
            if (StringUtils.isNotEmpty(vchId) && !isVchIdStr) {
                String vchNo = FrmRowUtil.getStringVal(row, "vchno");
                if (StringUtils.isNotEmpty(vchNo)) {
                    // A row that carries its own number needs no query.
                    vchMap.put(vchId, vchNo);
                } else {
                    try {
                        vchIds.add(Long.valueOf(vchId.trim()));
                    } catch (NumberFormatException e) {
                        // a voucher of another system keeps its own number
                    }
                }
            }
            long account = FrmRowUtil.getLongVal(row, "account", 0L);
            if (account != 0L) {
                accountIds.add(account);
            }
        }
        // One call loads the names of all dimension values.
        baseDataName.putAll(ReconciliationUtil.getBaseDataName(assistIds));
        if (!vchIds.isEmpty()) {
            // A single IN query on gl_voucher covers all numeric ids, and it is skipped when there
            // are none.
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter("id", QCP.in, vchIds).toArray())) {
                vchMap.put(voucher.getString("id"), voucher.getString("billno"));
            }
        }
        if (!accountIds.isEmpty()) {
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,number,name",
                    new QFilter("id", QCP.in, accountIds).toArray())) {
                // The map is keyed by the Long id, so lookups must use a Long.
                acctMaps.put(account.getLong("id"), account);
            }
        }
    }

    /** The names of the row's dimension values in the plan's order, joined by ","; ids without a name as they are. */
    public static String getBizAssist(Map<Integer, String> indexAssistMap, Map<String, Map<String, String>> baseDataName, Row row) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, String> assist : indexAssistMap.entrySet()) {
            long id = FrmRowUtil.getLongVal(row, ASSIST_PREFIX + assist.getKey(), 0L);
            // A 0 or missing value is skipped and adds no separator.
            if (id == 0L) {
                continue;
            }
            Map<String, String> byId = baseDataName.get(assist.getValue());
            // Names are looked up by the id written as a string.
            String name = byId == null ? null : byId.get(String.valueOf(id));
            // For example, ids 5 and 7, where only 5 has the name A, give "A,7".
            text.append(text.length() == 0 ? "" : ",").append(name == null ? String.valueOf(id) : name);
        }
        return text.toString();
    }
}
