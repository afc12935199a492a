/*
 * Builds the list of assist-dimension fields (DSField) for a reconciliation scheme from one of two
 * sources: the assist entries of a frm_recdatarule record loaded by id, or rows of a field-map
 * entry already in hand. Both overloads keep only base-data and assistant-data rows and drop the
 * currency row. They take a display name from entity metadata or from the bos_assistantdatagroup
 * record. They differ in field keys and in failed lookups: the id overload numbers its keys itself
 * and drops a row whose lookup fails, while the collection overload takes the stored fieldkey and,
 * for a missing assistant group, shows the raw entity id.
 */
package kd.fi.frm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.formplugin.DSField;

public class AssistFieldUtil {

    /**
     * Keys are numbered per kind in entry order, and an index moves only when a row is kept.
     * Example: rows bd_material, group 7, bd_currency, bd_customer give basedata0, assistanttext0
     * and basedata1, since the skipped currency row uses no index.
     */
    public static List<DSField> getSchemeAssistFromDataRule(long dataRuleId){

        DynamicObject dataRule = BusinessDataServiceHelper.loadSingleFromCache(dataRuleId, "frm_recdatarule","id,number, assistentry.bdtype, assistentry.sourcenumber");
        DynamicObjectCollection assistEntries = dataRule.getDynamicObjectCollection("assistentry");

        int baseDataIndex = 0;
        int assistantDataIndex = 0;

        List<DSField> dsFields = new ArrayList<>(assistEntries.size());
        for(DynamicObject assistRow : assistEntries) {
            String bdtype = assistRow.getString("bdtype");
            String entityId = assistRow.getString("sourcenumber");
            DSField dsField = new DSField();
            String localeValue = "";
            // The currency check sits inside the base-data branch here, so it only drops currency
            // rows typed as base data.
            if(AssistDataType.isBaseDataType(bdtype)) {
                // 数据包有币别，去掉
                if("bd_currency".equals(entityId)) continue;
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                if(dataEntityType == null){
                    continue;
                }
                localeValue = dataEntityType.getDisplayName().getLocaleValue();
                dsField.setFieldKey("basedata" + baseDataIndex++);

            } else if(AssistDataType.isAssistantDataType(bdtype)){
                // For assistant data the entry's sourcenumber holds the numeric group id; text
                // that is not a long makes Long.valueOf throw NumberFormatException.
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdatagroup",
                        "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(entityId))});
                if(assistGroup == null){
                    continue;
                }
                localeValue = assistGroup.getString("name");

                dsField.setFieldKey("assistanttext" + assistantDataIndex++);

            } else {
                continue;
            }

            dsField.setDataType("" + bdtype);
            dsField.setFieldName(new LocaleString(localeValue));
            dsField.setEntityId(entityId);

            dsFields.add(dsField);
        }

        return dsFields;
    }

    public static List<DSField> getSchemeAssistFromDataRule(DynamicObjectCollection fieldMapEntry){

        List<DSField> dsFields = new ArrayList<>(fieldMapEntry.size());
        for(DynamicObject mapRow : fieldMapEntry) {
            // Checked before the type, so a currency row is dropped whatever its datatype.
            if("bd_currency".equals(mapRow.getString("entityid"))) continue;//数据包默认会有币别，去掉
            String bdtype = mapRow.getString("datatype");
            String entityId = mapRow.getString("entityid");
            DSField dsField = new DSField();
            String localeValue = "";
            if(AssistDataType.isBaseDataType(bdtype)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                if(dataEntityType == null){
                    continue;//基础资料不存在,不显示
                }
                localeValue = dataEntityType.getDisplayName().getLocaleValue();

            } else if(AssistDataType.isAssistantDataType(bdtype)){
                DynamicObject assistGroup = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdatagroup",
                        "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(entityId))});
                if(assistGroup == null){
                    // A missing group still yields a field, named by its raw id, so the row's
                    // stored fieldkey stays in the list.
                    localeValue = entityId;
                }else {
                    localeValue = assistGroup.getString("name");
                }

            } else {
                continue;
            }

            dsField.setDataType(bdtype);
            dsField.setEntityId(mapRow.getString("entityid"));
            dsField.setFieldKey(mapRow.getString("fieldkey"));
            dsField.setFieldName(new LocaleString(localeValue));

            dsFields.add(dsField);
        }

        return dsFields;
    }
}
