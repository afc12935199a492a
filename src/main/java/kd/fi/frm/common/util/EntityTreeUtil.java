/*
 * Builds a field tree for an entity and then nests it. getEntityFieldNodes emits a flat list: a
 * header node under "root", each entry under its parent entry or under the header, and each field
 * under its holder, with the expression variable name as the field's id. Header and entry ids also
 * go into nonFields so they stay groups. buildBillTree then links that flat list under a fresh
 * "root" node by parent id.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树：表头字段的节点id为字段标识，分录字段为 "分录标识.字段标识"，即表达式中的变量名
 */
public class EntityTreeUtil {
    private static final String ROOT = "root";

    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        String headName = type.getName();
        // TreeNode arguments are parent id, id and text, matching how buildBillTree reads them
        // back through getParentid and getId.
        result.getNodes().add(new TreeNode(ROOT, headName, caption(type.getDisplayName(), headName)));
        result.getNonFields().add(headName);
        addFields(result, type, headName, "", option.getFieldType());
        if (option.isReadEntryEntity()) {
            for (EntityType entity : type.getAllEntities().values()) {
                String entryName = entity.getName();
                // the header is listed among the entities too
                if (entity == type) {
                    continue;
                }
                String parentName = type.getEntryParent(entryName);
                // A top-level entry has no entry parent, so the header entity serves both as its
                // tree parent and as the place to look up its caption.
                EntityType parent = type.getAllEntities().get(parentName == null ? headName : parentName);
                LocaleString text = entity.getDisplayName();
                // An entry without its own display name takes the caption of the entry property
                // that holds it; failing both, the entry key is shown.
                if (text == null && parent != null && parent.getProperty(entryName) != null) {
                    text = parent.getProperty(entryName).getDisplayName();
                }
                result.getNodes().add(new TreeNode(parentName == null ? headName : parentName, entryName,
                        caption(text, entryName)));
                result.getNonFields().add(entryName);
                // The prefix turns field "amount" of entry "entryentity" into node id
                // "entryentity.amount", the variable name that expressions use.
                addFields(result, entity, entryName, entryName + ".", option.getFieldType());
            }
        }
        return result;
    }

    private static void addFields(EntityFieldTreeResult result, EntityType entity, String parentId, String prefix,
                                  Class<?> fieldType) {
        for (IDataEntityProperty property : entity.getProperties()) {
            String key = property.getName();
            // Multi-select base data fields are EntryProp subclasses but still count as fields.
            // Only real entries are left out here, because they get their own group node.
            boolean entry = property instanceof EntryProp && !(property instanceof MulBasedataProp);
            if ("id".equals(key) || "seq".equals(key) || entry) {
                continue;
            }
            // Only field nodes are filtered by fieldType. Entry group nodes are still added even
            // when none of their fields match.
            if (fieldType != null && !fieldType.isInstance(property)) {
                continue;
            }
            LocaleString text = property instanceof DynamicProperty ? ((DynamicProperty) property).getDisplayName() : null;
            result.getNodes().add(new TreeNode(parentId, prefix + key, caption(text, key)));
        }
    }

    private static String caption(LocaleString text, String key) {
        // The key is used when there is no display name or it has no localized value.
        return text == null || text.getLocaleValue() == null ? key : text.getLocaleValue();
    }

    /** A root node "root" with every node under its parent; nodes whose parent is not among them go under the root. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        TreeNode root = new TreeNode("", ROOT, "");
        root.setIsOpened(true);
        // If two nodes share an id, the later one replaces the earlier in the lookup, so children
        // attach to the last of them.
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            // Nodes that point at themselves or at a parent id not in the list, such as the header
            // node with parent "root", go under the new root. This avoids a self-cycle or a lost
            // node.
            TreeNode parent = byId.get(node.getParentid());
            (parent == null || parent == node ? root : parent).addChild(node);
        }
        return root;
    }
}
