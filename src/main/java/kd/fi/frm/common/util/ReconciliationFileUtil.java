/*
 * Moves reconciliation plans between environments as a single JSON entry in a zip. Export loads
 * the plans, then the rules they reference, then the common filters named in those rules' rows,
 * and writes each set as an array keyed by its entity number. Import reads that entry back and
 * saves filters, rules and plans in that order. The order matters because each stage rewrites the
 * exported ids of the previous stage to the ids those records have in this database. toJson and
 * fromJson convert records to and from JSON, keeping base data as primary keys.
 */
package kd.fi.frm.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 对账方案的导出与引入：方案连同其分录、取数规则和通用设置写入一个 zip 文件，或从中读回到一个组织。
 */
public class ReconciliationFileUtil {
    private static final Log log = LogFactory.getLog(ReconciliationFileUtil.class);
    private static final String PLAN = "frm_reconciliation_scheme";
    private static final String RULE = "frm_recdatarule";
    private static final String FILTER = "frm_rec_common_filter";
    private static final String CONTENT = "plans.json";

    /**
     * Writes the plans, the rules they name and the common filters of those rules to
     * localDir/reconplan.zip. Keys: "fileName" (the zip's full path) or "error".
     */
    public static Map<String, String> exportPlan(String localDir, Set<Long> planIds) {
        Map<String, String> result = new HashMap<>(2);
        DynamicObject[] plans = BusinessDataServiceHelper.load(planIds.toArray(), EntityMetadataCache.getDataEntityType(PLAN));
        // When load returns no plans there is nothing to export, so only the error key is returned
        // and no file is written.
        if (plans.length == 0) {
            result.put("error", ResManager.loadKDString("没有可导出的对账方案", "ReconciliationFileUtil_0", "fi-frm-common"));
            return result;
        }
        // Linked sets keep first-seen order and drop duplicates, so a rule shared by two plans is
        // loaded and exported only once.
        Set<Object> ruleIds = new LinkedHashSet<>();
        for (DynamicObject plan : plans) {
            DynamicObject rule = plan.getDynamicObject("reconciliactionconfig");
            if (rule != null) {
                ruleIds.add(rule.getPkValue());
            }
        }
        DynamicObject[] rules = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(RULE));
        Set<Object> filterIds = new LinkedHashSet<>();
        for (DynamicObject rule : rules) {
            // Only rows of the rule's "entryentity" are scanned, and each non-null commonfilter
            // found there is collected.
            for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
                DynamicObject filter = row.getDynamicObject("commonfilter");
                if (filter != null) {
                    filterIds.add(filter.getPkValue());
                }
            }
        }
        DynamicObject[] filters = BusinessDataServiceHelper.load(filterIds.toArray(), EntityMetadataCache.getDataEntityType(FILTER));
        // JSONObject(true) keeps insertion order, so the file lists plans, then rules, then
        // filters.
        JSONObject content = new JSONObject(true);
        content.put(PLAN, toJson(plans));
        content.put(RULE, toJson(rules));
        content.put(FILTER, toJson(filters));
        File zip = new File(localDir, "reconplan.zip");
        // FileOutputStream replaces any existing reconplan.zip in localDir.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(CONTENT));
            out.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            // On an IOException only the message is logged and returned under "error"; no
            // "fileName" key is set.
            log.error("export of plans failed: " + e.getMessage());
            result.put("error", e.getMessage());
            return result;
        }
        result.put("fileName", zip.getPath());
        return result;
    }

    /**
     * Reads an exported zip into the org: its common filters and rules are matched by number
     * (filters with the business object, rules in the org) and its plans by number in the org.
     * Matches are overwritten when isCover, else kept (a plan that exists is an error line);
     * the rest are created for the org. Key "ERROR": the error lines.
     */
    public static Map<String, List<String>> uploadRule(String fileUrl, Long orgId, boolean isCover) {
        Map<String, List<String>> result = new HashMap<>(1);
        List<String> errors = new ArrayList<>();
        result.put("ERROR", errors);
        JSONObject content;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry = zip.getNextEntry();
            // Entries with other names are skipped, and reading stops at the first entry named
            // plans.json.
            while (entry != null && !CONTENT.equals(entry.getName())) {
                entry = zip.getNextEntry();
            }
            if (entry == null) {
                errors.add(ResManager.loadKDString("文件中没有对账方案", "ReconciliationFileUtil_1", "fi-frm-common"));
                return result;
            }
            // IOUtils.toString on a ZipInputStream reads only the current entry, because the
            // stream reports its end at the end of that entry.
            content = JSON.parseObject(IOUtils.toString(zip, StandardCharsets.UTF_8));
        } catch (IOException e) {
            errors.add(e.getMessage());
            return result;
        }
        // Maps each exported filter id to the id the filter has here, matched by number and
        // business object; rule rows are rewritten with it below.
        Map<Object, Object> filterIds = new HashMap<>();
        for (Object item : content.getJSONArray(FILTER)) {
            JSONObject filter = (JSONObject) item;
            QFilter[] same = {new QFilter("number", QCP.equals, filter.getString("number")),
                new QFilter("bizobj", QCP.equals, filter.get("bizobj"))};
            // errors is null for filters and rules, so when isCover is false a matching filter or
            // rule is reused without adding an error line.
            filterIds.put(filter.get("id"), saveCopy(FILTER, filter, same, isCover, null, null));
        }
        Map<Object, Object> ruleIds = new HashMap<>();
        for (Object item : content.getJSONArray(RULE)) {
            JSONObject rule = (JSONObject) item;
            for (Object row : rule.getJSONArray("entryentity")) {
                JSONObject ruleRow = (JSONObject) row;
                // For example, exported filter 101 saved here as 205 turns a row's commonfilter
                // 101 into 205. An id missing from the map keeps its exported value.
                ruleRow.put("commonfilter", filterIds.getOrDefault(ruleRow.get("commonfilter"), ruleRow.get("commonfilter")));
            }
            // Rules are always assigned to the target org as both creator and user before the
            // lookup by number and the save.
            rule.put("createorg", orgId);
            rule.put("useorg", orgId);
            QFilter[] same = {new QFilter("number", QCP.equals, rule.getString("number")), new QFilter("useorg", QCP.equals, orgId)};
            ruleIds.put(rule.get("id"), saveCopy(RULE, rule, same, isCover, null, null));
        }
        for (Object item : content.getJSONArray(PLAN)) {
            JSONObject plan = (JSONObject) item;
            plan.put("useorg", orgId);
            // The plan's rule id is replaced with the id of the rule just saved or matched, using
            // the same remapping as for filters.
            plan.put("reconciliactionconfig", ruleIds.getOrDefault(plan.get("reconciliactionconfig"), plan.get("reconciliactionconfig")));
            QFilter[] same = {new QFilter("number", QCP.equals, plan.getString("number")), new QFilter("useorg", QCP.equals, orgId)};
            // The message is built ahead of time, and saveCopy adds it only when a match exists
            // and isCover is false.
            String exists = String.format(ResManager.loadKDString("对账方案[%1$s %2$s]在该组织已存在，未引入。", "ReconciliationFileUtil_2",
                    "fi-frm-common"), plan.getString("number"), plan.getString("name"));
            saveCopy(PLAN, plan, same, isCover, errors, exists);
        }
        return result;
    }

    /**
     * Stores the record: over the stored one that matches when isCover, else keeps that one
     * (noting the error line, if any); without a match as a new record. Returns the stored id.
     */
    private static Object saveCopy(String entity, JSONObject json, QFilter[] same, boolean isCover, List<String> errors, String exists) {
        // Only ids are loaded for the match test. The full record is loaded below only when it is
        // about to be overwritten.
        DynamicObject[] matches = BusinessDataServiceHelper.load(entity, "id", same);
        if (matches.length > 0 && !isCover) {
            if (errors != null) {
                errors.add(exists);
            }
            // When several records match, the first is the one kept here or overwritten below.
            return matches[0].getPkValue();
        }
        DynamicObject target = matches.length > 0 ? BusinessDataServiceHelper.loadSingle(matches[0].getPkValue(), entity)
                : BusinessDataServiceHelper.newDynamicObject(entity);
        // A record without fieldmapentry yields an empty map, so its multi-select fields use their
        // declared base entity.
        fromJson(json, target, columnEntities(json));
        SaveServiceHelper.save(new DynamicObject[] {target});
        return target.getPkValue();
    }

    private static JSONArray toJson(DynamicObject[] objects) {
        JSONArray array = new JSONArray();
        for (DynamicObject obj : objects) {
            array.add(toJson(obj));
        }
        return array;
    }

    /** A record as JSON: base data by primary key, entries as arrays, multi-select as arrays of keys. */
    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        // Every property is written, including id. Import uses id only as the key for remapping
        // and never copies it into a record.
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p.getName());
            if (p instanceof MulBasedataProp) {
                JSONArray keys = new JSONArray();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    // Each multi-select item contributes only its referenced key, read from
                    // "fbasedataid_id", so the array holds keys rather than objects.
                    keys.add(item.get("fbasedataid_id"));
                }
                value = keys;
            } else if (p instanceof EntryProp) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // Entry rows recurse, so sub-entries nest as arrays inside their rows.
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (p instanceof BasedataProp) {
                // Base data is reduced to its primary key, and null stays null.
                value = value == null ? null : ((DynamicObject) value).getPkValue();
            }
            json.put(p.getName(), value);
        }
        return json;
    }

    /** A plan's base-data columns (basedata0..7) typed as its fieldmapentry names them, by fieldkey. */
    private static Map<String, String> columnEntities(JSONObject json) {
        Map<String, String> entities = new HashMap<>();
        JSONArray maps = json.getJSONArray("fieldmapentry");
        // A missing fieldmapentry is treated as an empty array.
        for (Object item : maps == null ? new JSONArray() : maps) {
            // For example, a row with fieldkey "basedata0" and entityid "bd_customer" makes the
            // multi-select property basedata0 load its keys from bd_customer.
            entities.put(((JSONObject) item).getString("fieldkey"), ((JSONObject) item).getString("entityid"));
        }
        return entities;
    }

    /**
     * Fills a record from JSON; the record keeps its own id and its entries are replaced by new rows.
     * Multi-select base data takes its keys from the entity that columnEntities names for it, if any.
     */
    private static void fromJson(JSONObject json, DynamicObject target, Map<String, String> columnEntities) {
        for (IDataEntityProperty ip : target.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String name = p.getName();
            // id is never copied, so an overwritten record keeps its own key. Properties absent
            // from the JSON keep their current values.
            if ("id".equals(name) || !json.containsKey(name)) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection items = target.getDynamicObjectCollection(name);
                // Existing selections are cleared first, so an import replaces them rather than
                // merging. Null keys, and keys that load no record, are dropped.
                items.clear();
                for (Object key : json.getJSONArray(name)) {
                    DynamicObject ref = key == null ? null
                            : BusinessDataServiceHelper.loadSingleFromCache(key,
                                    columnEntities.getOrDefault(name, ((MulBasedataProp) p).getBaseEntityId()));
                    if (ref != null) {
                        items.addNew().set("fbasedataid", ref);
                    }
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                // Existing rows are discarded, and every exported row becomes a new row.
                rows.clear();
                for (Object row : json.getJSONArray(name)) {
                    DynamicObject newRow = rows.addNew();
                    // The row's id is set to 0 explicitly, and the recursive call skips id, so an
                    // exported row id is never carried over.
                    newRow.set("id", 0L);
                    // The same columnEntities map is passed down, so multi-select fields inside
                    // entry rows are typed by the plan's fieldmapentry too.
                    fromJson((JSONObject) row, newRow, columnEntities);
                }
            } else if (p instanceof BasedataProp) {
                Object key = json.get(name);
                // Base data is reloaded by its exported key from the property's declared base
                // entity.
                target.set(name, key == null ? null : BusinessDataServiceHelper.loadSingleFromCache(key, ((BasedataProp) p).getBaseEntityId()));
            } else {
                target.set(name, value(json, name, p.getPropertyType()));
            }
        }
    }

    private static Object value(JSONObject json, String name, Class<?> type) {
        // Both boxed and primitive types are matched; for example, a JSON 5 for a long property is
        // set as 5L and for a BigDecimal property as BigDecimal 5.
        if (type == Long.class || type == long.class) {
            return json.getLong(name);
        } else if (type == Integer.class || type == int.class) {
            return json.getInteger(name);
        } else if (type == Boolean.class || type == boolean.class) {
            return json.getBoolean(name);
        } else if (type == BigDecimal.class) {
            return json.getBigDecimal(name);
        } else if (type == Date.class) {
            return json.getDate(name);
        } else if (type == String.class) {
            return json.getString(name);
        }
        // Any other property type is set to the raw parsed JSON value without conversion.
        return json.get(name);
    }
}
