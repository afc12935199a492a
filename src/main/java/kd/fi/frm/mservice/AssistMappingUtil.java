package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 维度映射：对账方案分录的维度过滤换成业务数据取数的维度 id 集合
 */
public class AssistMappingUtil {

    /** The groups of an account row's filter (assist key -> serialized "id in" filter) as id sets. */
    public static List<Map<String, Set<Long>>> acctBizFilterToBizAssistMap(List<Map<String, String>> bizFilterAssistMapList) {
        List<Map<String, Set<Long>>> groups = new ArrayList<>(bizFilterAssistMapList.size());
        for (Map<String, String> filters : bizFilterAssistMapList) {
            Map<String, Set<Long>> group = new LinkedHashMap<>();
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                Set<Long> ids = new LinkedHashSet<>();
                for (Object id : (Collection<?>) QFilter.fromSerializedString(filter.getValue()).getValue()) {
                    ids.add(Long.valueOf(id.toString()));
                }
                group.put(filter.getKey(), ids);
            }
            groups.add(group);
        }
        return groups;
    }

    /**
     * Fills queryMap with the business dimension ids to read: those of the business dimension
     * table (first row the keys, each further row one combination), then the ledger dimension
     * values of assist for dimensions compared with themselves (no entry in the mapping), each
     * narrowed to the ids the current filter groups allow. Returns false when some dimension is
     * left without ids, so that no bill can match.
     */
    public static boolean getAssistQueryMap(Long orgId, Map<String, Map<String, Integer>> assistDataMapping, String bizAssist,
                                            String assist, List<Map<String, Set<Long>>> current, Map<String, Set<Long>> queryMap) {
        queryMap.putAll(ReconciliationUtil.getBizAssistMap(bizAssist));
        if (StringUtils.isNotBlank(assist) && assist.trim().startsWith("{")) {
            JSONObject ledger = JSON.parseObject(assist);
            for (String key : ledger.keySet()) {
                if (queryMap.containsKey(key) || assistDataMapping.containsKey(key)) {
                    continue;
                }
                Set<Long> ids = new LinkedHashSet<>();
                for (Object id : ledger.getJSONArray(key)) {
                    ids.add(Long.valueOf(id.toString()));
                }
                queryMap.put(key, ids);
            }
        }
        boolean needQuery = true;
        for (Map.Entry<String, Set<Long>> dim : queryMap.entrySet()) {
            Set<Long> allowed = null;
            for (Map<String, Set<Long>> group : current == null ? new ArrayList<Map<String, Set<Long>>>() : current) {
                if (group.containsKey(dim.getKey())) {
                    allowed = allowed == null ? new LinkedHashSet<>() : allowed;
                    allowed.addAll(group.get(dim.getKey()));
                }
            }
            if (allowed != null) {
                dim.getValue().retainAll(allowed);
            }
            needQuery &= !dim.getValue().isEmpty();
        }
        return needQuery;
    }
}
