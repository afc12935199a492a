/*
 * Runs the export of reconciliation difference details in two phases. begin turns a
 * ReconciliationParamModel into a RelationDataParam3 through getGLParam, and registers a task via
 * TaskDao whose supplier builds the ReconciliationPublish message from both. finish, given the
 * task id and batch number, gets account names from getAcctNameMap and fetches the cached detail
 * data set. It then reads that set once through getBillOrgMap to collect rows and billing orgs,
 * and passes everything with the frm_rec_detail entry properties and the currency to
 * ReconciliationAssistDetailExportUtil, returning its URL. getGLParam also marks the parameter
 * model as Detail data.
 */
package kd.fi.frm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.formplugin.ReconciliationAssistDetailExportUtil;
import kd.fi.frm.mservice.gldata.DetailDataFormat;

public class ExportDetailService {


    /**
     * Only the first org id and app id of the model are used for the task; the model and GL
     * parameter are captured by the supplier given to TaskDao.addNew, which builds the publish
     * message from them.
     */
    public static DynamicObject begin(ReconciliationParamModel paramModel, String glassgrps, boolean showAll,
                                       boolean export, Object isRelation){
        RelationDataParam3 glParam = getGLParam(paramModel, glassgrps);
        glParam.setShowAll(showAll);
        glParam.setExport(export);
        // isRelation may be any object; only one whose text is exactly "1" turns relation on, and
        // null turns it off.
        glParam.setRelation(isRelation != null && "1".equals(isRelation.toString()));
        long orgId = paramModel.getOrgIds().iterator().next();
        String appId = paramModel.getAppIds().iterator().next();
        DynamicObject task = TaskDao.buildTask(orgId, appId, paramModel);
        TaskDao.addNew(task, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(paramModel);
            publish.setGlParam(glParam);
            return publish;
        });
        return task;
    }

    public static RelationDataParam3 getGLParam(ReconciliationParamModel paramModel, String glassgrps){
        // Mutates the caller's model: its data type is set to Detail before anything else is read.
        paramModel.setDataType(DataTypeEnum.Detail);
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        Long bookTypeId = paramModel.getBookTypeId();

        Long periodId = paramModel.getPeriodId();
        Set<Long> accountIds = paramModel.getAccountIds();
        Long planDetailId = paramModel.getPlanDetailId();

        RelationDataParam3 glParam = new RelationDataParam3();
        glParam.setId(planDetailId);
        glParam.setAccountIds(accountIds);
        glParam.setAcctBookTypeID(bookTypeId);
        glParam.setAcctOrgID(orgId);
        glParam.setAppId(appId);
        glParam.setPeriodid(periodId);
        glParam.setCurrency(paramModel.getCurrency());

        String assist = paramModel.getAssist();
        if(StringUtils.isNotEmpty(assist)){
            // The assist text is JSON mapping a key to a list of ids. Each id is turned to text
            // and parsed as a long, so 5 and "5" both give 5L, and duplicates in one list collapse
            // into the set.
            Map<String, List<Object>> assistJsonMap = SerializationUtils.fromJsonString(assist, Map.class);
            Map<String, Set<Long>> assistMap = new HashMap<>(assistJsonMap.size());
            for(Map.Entry<String, List<Object>> entry : assistJsonMap.entrySet()){
                Set<Long> assistIdSet = new HashSet<>(entry.getValue().size());
                for(Object idObj : entry.getValue()){
                    assistIdSet.add(Long.parseLong(String.valueOf(idObj)));
                }
                assistMap.put(entry.getKey(), assistIdSet);
            }
            glParam.setAssistMap(assistMap);
        }
        // 设置辅助项信息
        if (StringUtils.isNotEmpty(glassgrps)) {
            // 辅助项组合信息
            String[] assgrpIds = glassgrps.split(",");
            // Example: "101,102,101" gives the set {101L, 102L}; an empty piece, as in "101,,102",
            // makes Long.valueOf throw NumberFormatException.
            Set<Object> assgrpSet = new HashSet<>(assgrpIds.length);
            for (String id : assgrpIds) {
                assgrpSet.add(Long.valueOf(id));
            }
            glParam.setAssgrpSet(assgrpSet);
        }

        // 业务辅助资料
        Map<String, Set<Long>> bizAssistMap = ReconciliationUtil.getBizAssistMap(paramModel.getBizAssistTable());
        glParam.setBizAssistMap(bizAssistMap);

        glParam.setAccountTableId(paramModel.getAccountTable());
        return glParam;
    }

    public static String finish(ReconciliationParamModel paramModel,String batchNo, String taskId, Long recPlanId, boolean showAll) {
        Map<String, String> acctNameMap = getAcctNameMap(paramModel);

        DataSet exportDataSet = DetailDataFormat.getExportDataSet(false, taskId, batchNo, recPlanId, paramModel, showAll);
        // A null data set means the cached detail for this task and batch is gone, reported as a
        // business error asking the user to reopen the difference detail report.
        if (exportDataSet == null) {
            throw new KDBizException(ResManager.loadKDString("缓存数据丢失，请重新进入对账差异明细表。",
                    "ReconciliactionAssistDetailResultPlugin_2", "fi-ai-formplugin",
                    new Object[0]));
        }
        final ReconciliationAssistDetailExportUtil exportUtil = new ReconciliationAssistDetailExportUtil();

        // Column properties come from the entryentity tree entry of frm_rec_detail; the cast needs
        // that property to be a TreeEntryProp.
        DataEntityPropertyCollection propertyCol =  ((TreeEntryProp) MetadataServiceHelper.getDataEntityType("frm_rec_detail").getProperty("entryentity")).getDynamicCollectionItemPropertyType().getProperties();

        Long currencyId = paramModel.getCurrency();
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");

        List<Row> exportRows = new ArrayList<>(1000);
        // This call also fills exportRows with every row of the data set.
        Map<Long, DynamicObject> billOrgMap = getBillOrgMap(exportDataSet, exportRows);
        // Must come after getBillOrgMap, which has already consumed the data set; the set is
        // closed only after the export returns.
        String url = exportUtil.export(exportRows, propertyCol, currency, acctNameMap, billOrgMap);
        exportDataSet.close();
        return url;
    }

    public static Map<String, String> getAcctNameMap(ReconciliationParamModel paramModel) {
        // 科目id转科目编码
        Map<String, String> acctNameMap = null;
        // 主对象科目
        Set<Long> acctIds = paramModel.getAccountIds();
        // With no account ids the method returns null rather than an empty map.
        if (acctIds.size() > 0) {
            Set<Long> acctMasterSet = new HashSet<>(12);
            // Only the first org is used. acctMasterSet, read on the next line, receives master
            // ids from this call, and the other fresh set is not kept; the master ids are then
            // expanded to all account ids sharing them.
            ReconciliationUtil.getDetailAccountId(paramModel.getOrgIds().toArray(new Long[0])[0], paramModel.getAccountTable(), paramModel.getPeriodId(), acctIds, new HashSet<>(12), acctMasterSet);
            Set<Long> accountIdSet = ReconciliationUtil.getAccountIdByMasterId(acctMasterSet);
            acctNameMap = new HashMap<>(accountIdSet.size());
            QFilter accountIdFilter = new QFilter("id", "in", accountIdSet);
            DataSet accountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number,name", new QFilter[]{accountIdFilter}, null);
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                // Keys are the id as text and values join number and name with a comma: id 5,
                // number 1002, name Bank give key "5" and value "1002,Bank".
                acctNameMap.put(row.getString("id"), row.getString("number") + "," + row.getString("name"));
            }
            accountDataSet.close();
        }
        return acctNameMap;
    }

    /**
     * Reads the data set once. Every row is copied into exportRows, and the non-null, non-zero
     * billorg ids are collected. The result maps each id to its loaded org.
     */
    public static Map<Long, DynamicObject> getBillOrgMap(DataSet exportDataSet, /*Out*/List<Row> exportRows) {
        Set<Long> queryBillOrgIds = new HashSet<>(10);
        for (Row row : exportDataSet) {
            exportRows.add(row);
            Long billOrgId = row.getLong("billorg");
            if (billOrgId != null && billOrgId != 0L) {
                queryBillOrgIds.add(billOrgId);
            }
        }
        // All distinct ids are loaded in one call and each loaded org is keyed by its own id
        // field.
        DynamicObject[] billOrgs = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", queryBillOrgIds)});
        return Arrays.stream(billOrgs).collect(Collectors.toMap(org -> org.getLong("id"), org -> org));
    }
}
