/*
 * Extends the default list data provider so each page of frm_recdatarule rows gains a reconassist
 * text column. After the base class loads a page, one data set query reads every assist entry of
 * the page's rule ids, ordered by id. Each entry is turned into a display name and appended, comma
 * separated, to a builder for its rule. The builders are then written back onto the rows.
 */
package kd.fi.frm.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;

public class RecDataRuleListDataProvider extends ListDataProvider {

    @Override
    public void setListFields(List<ListField> listFields) {
        super.setListFields(listFields);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // The property is added to the row type before any row is set, because the later set of
        // reconassist needs the type to carry it.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("reconassist", String.class, ""));
        Set<Long> idSet = new HashSet<>();
        for (DynamicObject row : rows) {
            idSet.add(row.getLong("id"));
        }
        Map<Long, StringBuilder> assistNameMap = new HashMap<>(idSet.size());
        DataSet assistDataSet = QueryServiceHelper.queryDataSet("rec_list_asssit", "frm_recdatarule",
                "id,assistentry.sourcenumber sourcenumber, assistentry.bdtype bdtype",
                new QFilter("id", "in", idSet).toArray(), "id");
        while (assistDataSet.hasNext()) {

            Row entry = assistDataSet.next();
            Long id = entry.getLong("id");
            // The builder is fetched before the empty-source check, so a rule whose entries all
            // lack a source number still maps to an empty string.
            StringBuilder assistStr = assistNameMap.computeIfAbsent(id, v -> new StringBuilder());
            String entityId = entry.getString("sourcenumber");
            if (StringUtils.isEmpty(entityId)) {
                continue;
            }
            String bdtype = entry.getString("bdtype");
            String localeValue = "";
            MainEntityType dataEntityType = null;
            // Base data entries use the entity's display name; a metadata lookup that throws or
            // returns null skips the entry. Assistant data entries read sourcenumber as a group id
            // and use that group's name. Any other type appends an empty item, so base, other,
            // assistant gives for example "Customer,,Region".
            if (AssistDataType.isBaseDataType(bdtype)) {
                try {
                    dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                } catch (Exception ignored) {

                }

                if (dataEntityType == null) {
                    continue;
                }
                localeValue = dataEntityType
                        .getDisplayName().getLocaleValue();
            } else if (AssistDataType.isAssistantDataType(bdtype)) {
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(entityId))});
                if (assistGroup == null) {
                    continue;
                }
                localeValue = assistGroup.getString("name");
            }
            if (assistStr.length() > 0) {
                assistStr.append(",");
            }
            assistStr.append(localeValue);
        }
        assistDataSet.close();
        for (DynamicObject row : rows) {
            row.set("reconassist", assistNameMap.get(row.getLong("id")).toString());
        }
        return rows;
    }

}
