package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;

/**
 * 表单元数据
 */
public class MetadataUtil {
    /**
     * The visibility setting of a form's field: "" (always visible) when the header or an entry
     * has the field, else null.
     */
    public static String getFormPropVisible(String formNumber, String key) {
        for (EntityType entity : EntityMetadataCache.getDataEntityType(formNumber).getAllEntities().values()) {
            if (entity.getProperties().get(key) != null) {
                return "";
            }
        }
        return null;
    }

    /**
     * Combo items of the entity's base data fields that reference one of the entities: value =
     * field path ("key" on the header, "entry.key" on an entry), caption = "entity.field".
     *
     * @param refEntityIds the referenced entity numbers, e.g. bos_org
     * @param readHead     offer header fields
     * @param readEntry    offer entry fields
     * @param readRef      also offer such fields of the referenced base data, one level down
     *                     ("customer.org")
     */
    public static List<ComboItem> buildPropComboItems(Set<String> refEntityIds, MainEntityType type, boolean readHead,
                                                      boolean readEntry, boolean readRef) {
        List<ComboItem> items = new ArrayList<>();
        if (type != null) {
            walk(items, p -> refEntityIds.contains(p.getBaseEntityId()), type, type, readHead, readEntry,
                    readRef ? 2 : 1, 1, "", "");
        }
        return items;
    }

    /**
     * Adds to items the base data fields that reference one of the entities, following references
     * down to maxLevel levels: on the bill (current = root) its header and entry fields, on a
     * referenced base data its header fields. keyPrefix and captionPrefix lead the value and caption
     * of each item.
     */
    public static void buildPropComboItemsV2(List<ComboItem> items, Set<String> refEntityIds, MainEntityType root,
                                             MainEntityType current, int maxLevel, int level, String keyPrefix,
                                             String captionPrefix) {
        if (current == null) {
            return;
        }
        walk(items, p -> refEntityIds.contains(p.getBaseEntityId()), root, current, true, true, maxLevel, level,
                keyPrefix, captionPrefix);
    }

    /**
     * Like buildPropComboItemsV2 for assistant data fields (values of bos_assistantdata_detail)
     * whose group is one of the groups.
     */
    public static void buildAssistPropComboItems(List<ComboItem> items, Set<String> assistGroupIds,
                                                 MainEntityType type, int maxLevel, int level, String keyPrefix,
                                                 String captionPrefix) {
        if (type == null) {
            return;
        }
        walk(items, p -> p instanceof AssistantProp && assistGroupIds.contains(((AssistantProp) p).getGroupId()),
                type, type, true, true, maxLevel, level, keyPrefix, captionPrefix);
    }

    private static void walk(List<ComboItem> items, Predicate<BasedataProp> match, MainEntityType root,
                             MainEntityType current, boolean readHead, boolean readEntry, int maxLevel, int level,
                             String keyPrefix, String captionPrefix) {
        boolean top = root == null || current == root || current.getName().equals(root.getName());
        List<EntityType> entities = new ArrayList<>();
        if (top) {
            for (EntityType entity : current.getAllEntities().values()) {
                boolean head = entity == current || entity.getName().equals(current.getName());
                if (head ? readHead : readEntry) {
                    entities.add(entity);
                }
            }
        } else {
            entities.add(current);
        }
        for (EntityType entity : entities) {
            boolean head = entity == current || entity.getName().equals(current.getName());
            String entityKey = head ? "" : entity.getName() + ".";
            String entityCaption = top ? entityCaption(current, entity) + "." : "";
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                BasedataProp prop = (BasedataProp) property;
                String key = keyPrefix + entityKey + prop.getName();
                String caption = captionPrefix + entityCaption + caption(prop.getDisplayName(), prop.getName());
                if (match.test(prop)) {
                    items.add(new ComboItem(new LocaleString(caption), key));
                }
                String refId = prop.getBaseEntityId();
                if (level < maxLevel && refId != null && (root == null || !refId.equals(root.getName()))) {
                    MainEntityType refType = refType(refId);
                    if (refType != null) {
                        walk(items, match, root, refType, true, false, maxLevel, level + 1, key + ".", caption + ".");
                    }
                }
            }
        }
    }

    private static MainEntityType refType(String number) {
        try {
            return EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            // an entity without metadata offers no fields
            return null;
        }
    }

    /** The caption of the header or of an entry: its own name, else the caption of its entry field. */
    static String entityCaption(MainEntityType type, EntityType entity) {
        if (entity.getDisplayName() != null && entity.getDisplayName().getLocaleValue() != null) {
            return entity.getDisplayName().getLocaleValue();
        }
        for (EntityType holder : type.getAllEntities().values()) {
            IDataEntityProperty entry = holder.getProperties().get(entity.getName());
            if (entry instanceof DynamicProperty) {
                return caption(((DynamicProperty) entry).getDisplayName(), entity.getName());
            }
        }
        return entity.getName();
    }

    private static String caption(LocaleString text, String key) {
        return text == null || text.getLocaleValue() == null ? key : text.getLocaleValue();
    }
}
