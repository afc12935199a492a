/*
 * Keeps one plan model per plan id in the "frm" app cache as Base64 text, beside a SHA-256 stamp
 * of the model's JSON, its data rule's entry rows and the common filter rows those entries name.
 * getPlanModel serves the cached copy and only builds one through reloadPlanModel on a miss, so a
 * read never compares the copy with the database. isPlanModified recomputes the stamp against the
 * stored one, so it can only report a change after reloadPlanModel has stored a stamp.
 */
package kd.fi.frm.common.cache.frm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 对账方案模型的应用缓存。每次对账按当时的方案、取数规则与通用设置重建模型，并记下它们的摘要；
 * 之后摘要变了，即方案被修改过，要重新对账
 */
public class ReconModelCacheHelper {
    private static final String MODEL_PREFIX = "frm_plan_model_";
    private static final String STAMP_PREFIX = "frm_plan_stamp_";

    private static IAppCache getCache() {
        return AppCache.get("frm");
    }

    /** The cached plan model, built and cached on first use; null when there is no such plan. */
    public static BizReconPlanModel getPlanModel(String planId) {
        // The text "null" is refused like a blank id, so it never reaches Long.valueOf.
        if (StringUtils.isBlank(planId) || "null".equals(planId)) {
            return null;
        }
        String cached = getCache().get(MODEL_PREFIX + planId.trim(), String.class);
        if (StringUtils.isNotEmpty(cached)) {
            return SerializationUtils.deSerializeFromBase64(cached);
        }
        // A non-numeric id makes Long.valueOf throw NumberFormatException; nothing is cached then.
        return reloadPlanModel(Long.valueOf(planId.trim()));
    }

    /** Builds the plan model anew, as a reconciliation runs it, and caches it with its stamp. */
    public static BizReconPlanModel reloadPlanModel(Long planId) {
        BizReconPlanModel model = ReconciliationUtil.loadPlanModel(planId);
        // When the plan no longer loads, any earlier model and stamp entries are left as they
        // were.
        if (model == null) {
            return null;
        }
        getCache().put(MODEL_PREFIX + planId, SerializationUtils.serializeToBase64(model));
        // stamp loads the plan model again instead of reusing the model above, so the digest
        // reflects what is stored at this moment.
        getCache().put(STAMP_PREFIX + planId, stamp(planId));
        return model;
    }

    /**
     * True when the plan, its data rule or the rule's common filters changed since the model was
     * last cached; false for a plan never cached.
     */
    public static boolean isPlanModified(Long planId) {
        if (planId == null) {
            return false;
        }
        String old = getCache().get(STAMP_PREFIX + planId, String.class);
        // A plan that has since disappeared stamps as "", which differs from any earlier digest
        // and so counts as modified.
        return old != null && !old.equals(stamp(planId));
    }

    /** A digest of what the run reads from the plan, its rule and the rule's common filters. */
    private static String stamp(Long planId) {
        StringBuilder text = new StringBuilder();
        BizReconPlanModel model = ReconciliationUtil.loadPlanModel(planId);
        if (model == null) {
            return "";
        }
        text.append(SerializationUtils.toJsonString(model));
        Set<Long> filterIds = new HashSet<>();
        if (model.getRuleId() != null) {
            // One row comes back per rule entry, ordered by entry seq, so reordering the entries
            // also changes the digest.
            for (DynamicObject row : QueryServiceHelper.query("frm_recdatarule",
                    "id,enable,entryentity.id,entryentity.datatype,entryentity.bizobj,entryentity.commonfilter,"
                        + "entryentity.amttype,entryentity.amount,entryentity.amount_tag,entryentity.datafilter_tag,"
                        + "entryentity.entryfilter_tag,entryentity.disable",
                    new QFilter("id", QCP.equals, model.getRuleId()).toArray(), "entryentity.seq")) {
                text.append('|').append(values(row));
                // A null or zero filter id is skipped, and the set drops filters that several
                // entries share.
                if (row.get("entryentity.commonfilter") != null && row.getLong("entryentity.commonfilter") != 0L) {
                    filterIds.add(row.getLong("entryentity.commonfilter"));
                }
            }
        }
        if (!filterIds.isEmpty()) {
            // Ordering by id keeps the digest independent of the set's iteration order.
            for (DynamicObject row : QueryServiceHelper.query("frm_rec_common_filter",
                    "id,bizobj,bizorg,period,bizdate,fieldmapentry.datatype,fieldmapentry.entityid,fieldmapentry.fieldkey",
                    new QFilter("id", QCP.in, filterIds).toArray(), "id")) {
                text.append('|').append(values(row));
            }
        }
        return digest(text.toString());
    }

    /**
     * Renders a row as name=value; pairs in property order, e.g. "id=5;enable=1;". A referenced
     * object contributes only its primary key, so edits inside that record do not change the text.
     */
    private static String values(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object fieldValue = row.get(name);
            text.append(name).append('=').append(fieldValue instanceof DynamicObject
                    ? ((DynamicObject) fieldValue).getPkValue() : fieldValue).append(';');
        }
        return text.toString();
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Each of the 32 hash bytes becomes two lowercase hex digits, e.g. byte 10 gives
                // "0a", for 64 characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 the stamp becomes the text's hashCode. Differing texts can then
            // share a stamp, and such a change goes unnoticed.
            return String.valueOf(text.hashCode());
        }
    }
}
