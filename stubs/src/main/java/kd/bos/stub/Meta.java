// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.io.IOUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;

/**
 * Reads form and entity metadata from metadata/&lt;number&gt;.json on the classpath: kind, name,
 * fields, controls and the plug-in classes the host creates for the form and for its list.
 */
public final class Meta {
    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static final class Form {
        private final String number;
        private final JSONObject json;
        private final MainEntityType type;
        private final Map<String, String> controls = new LinkedHashMap<>();
        private final Map<String, String> defaults = new LinkedHashMap<>();

        Form(String number, JSONObject json) {
            this.number = number;
            this.json = json;
            this.type = newType();
            JSONObject extra = json.getJSONObject("controls");
            if (extra != null) {
                for (String key : extra.keySet()) {
                    controls.put(key, extra.getString(key));
                }
            }
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return json.getString("name") == null ? number : json.getString("name");
        }

        /** The entity a list form lists: its "entity", or the form's own number. */
        public String getEntity() {
            return json.getString("entity") == null ? number : json.getString("entity");
        }

        /** bill, basedata (both stored), form (a dynamic form) or list. */
        public String getKind() {
            return json.getString("kind") == null ? "form" : json.getString("kind");
        }

        public String getString(String key) {
            return json.getString(key);
        }

        public MainEntityType getType() {
            return type;
        }

        /** A new entity type built from the metadata, for a form that changes its own copy. */
        public MainEntityType newType() {
            if ("list".equals(getKind())) {
                return Meta.form(getEntity()).getType();
            }
            MainEntityType t = "basedata".equals(getKind()) ? new BasedataEntityType(number)
                    : "bill".equals(getKind()) ? new BillEntityType(number) : new MainEntityType(number);
            t.setDisplayName(new LocaleString(getName()));
            addFields(t, t, json.getJSONObject("fields"), "string".equals(json.getString("pk")) ? String.class : Long.class);
            return t;
        }

        /** The field stored in the physical table, or "" for the entity's own table, or null. */
        public String getTableField(String table) {
            return table.equalsIgnoreCase(json.getString("table")) ? "" : tableField(json.getJSONObject("fields"), table);
        }

        private static String tableField(JSONObject fields, String table) {
            for (String name : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
                Object spec = fields.get(name);
                if (spec instanceof JSONObject) {
                    String found = table.equalsIgnoreCase(((JSONObject) spec).getString("table")) ? name
                            : tableField(((JSONObject) spec).getJSONObject("fields"), table);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** The lookup list form of a base data field, when it has one of its own. */
        public String getF7(String key) {
            return f7(json.getJSONObject("fields"), key);
        }

        private static String f7(JSONObject fields, String key) {
            for (String name : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
                Object spec = fields.get(name);
                if (spec instanceof JSONObject) {
                    String found = name.equalsIgnoreCase(key) ? ((JSONObject) spec).getString("f7")
                            : f7(((JSONObject) spec).getJSONObject("fields"), key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** Field key to its default on new data; "curorg" is the current org, "rows n" n entry rows. */
        public Map<String, String> getDefaults() {
            return defaults;
        }

        /** Control key to control class name. */
        public Map<String, String> getControls() {
            return controls;
        }

        public List<String> getPlugins(boolean list) {
            List<String> names = new ArrayList<>();
            if (json.getJSONArray(list ? "listPlugins" : "plugins") != null) {
                names.addAll(json.getJSONArray(list ? "listPlugins" : "plugins").toJavaList(String.class));
            }
            return names;
        }

        private void addFields(MainEntityType main, EntityType entity, JSONObject fields, Class<?> pkType) {
            entity.addProperty(simple("id", pkType, pkType == Long.class ? (Object) 0L : null));
            if (entity != main) {
                entity.addProperty(simple("seq", Integer.class, 0));
            }
            if (fields == null) {
                return;
            }
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject field = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String[] kind = (spec instanceof String ? (String) spec : field.getString("type")).split(" ", 2);
                DynamicProperty p = createProperty(kind[0], kind.length > 1 ? kind[1] : null);
                p.setName(key);
                p.setDisplayName(new LocaleString(field.getString("caption") == null ? key : field.getString("caption")));
                // a stored field has a column, named as the host names them unless the field names its own
                p.setAlias("form".equals(getKind()) ? "" : field.getString("column") != null ? field.getString("column") : "f" + key);
                entity.addProperty(p);
                if (field.getString("default") != null) {
                    defaults.put(key, field.getString("default"));
                }
                if (field.getInteger("rows") != null) {
                    // an entry that starts with rows on new data
                    defaults.put(key, "rows " + field.getInteger("rows"));
                }
                controls.put(key, field.getString("control") != null ? field.getString("control")
                        : "entry".equals(kind[0]) || "treeentry".equals(kind[0]) ? "EntryGrid" : "org".equals(kind[0]) ? "OrgEdit"
                        : "basedata".equals(kind[0]) || "assistant".equals(kind[0]) ? "BasedataEdit"
                        : "mulbasedata".equals(kind[0]) ? "MulBasedataEdit"
                        : "FieldEdit");
                if (p instanceof MulBasedataProp) {
                    EntityType item = new EntityType(key);
                    item.addProperty(simple("pkid", Long.class, 0L));
                    BasedataProp ref = new BasedataProp();
                    ref.setName("fbasedataid");
                    ref.setBaseEntityId(((MulBasedataProp) p).getBaseEntityId());
                    item.addProperty(ref);
                    item.addProperty(simple("fbasedataid_id", Object.class, null));
                    ((MulBasedataProp) p).setItemType(item);
                } else if (p instanceof EntryProp) {
                    EntityType item = new EntityType(key);
                    item.setParent(entity);
                    addFields(main, item, field.getJSONObject("fields"), Long.class);
                    ((EntryProp) p).setItemType(item);
                    main.addEntity(item, entity.getName());
                }
            }
        }

        private static FieldProp simple(String name, Class<?> type, Object defValue) {
            FieldProp p = new FieldProp();
            p.setName(name);
            p.setPropertyType(type);
            p.setDefValue(defValue);
            return p;
        }

        private static DynamicProperty createProperty(String kind, String arg) {
            switch (kind) {
                case "decimal":
                    return new DecimalProp();
                case "amount":
                    return new AmountProp();
                case "mulbasedata":
                    MulBasedataProp mul = new MulBasedataProp();
                    mul.setBaseEntityId(arg);
                    return mul;
                case "text":
                    return new TextProp();
                case "date":
                case "datetime":
                    return new DateTimeProp();
                case "combo":
                    ComboProp combo = new ComboProp();
                    // a combo without items gets them from its plug-in
                    for (String item : arg == null ? new String[0] : arg.split(",")) {
                        String[] valueName = item.split(":", 2);
                        combo.getComboItems().add(new ValueMapItem(null, valueName[0],
                                new LocaleString(valueName[valueName.length - 1])));
                    }
                    return combo;
                case "org":
                case "basedata":
                    BasedataProp basedata = new BasedataProp();
                    basedata.setBaseEntityId(arg == null ? "bos_org" : arg);
                    return basedata;
                case "assistant":
                    // an assistant data field names its group
                    AssistantProp assistant = new AssistantProp();
                    assistant.setBaseEntityId("bos_assistantdata_detail");
                    assistant.setGroupId(arg);
                    return assistant;
                case "entry":
                    return new EntryProp();
                case "treeentry":
                    return new TreeEntryProp();
                default:
                    FieldProp p = new FieldProp();
                    p.setPropertyType(simpleType(kind));
                    p.setDefValue(p.getPropertyType() == Boolean.class ? Boolean.FALSE
                            : p.getPropertyType() == Integer.class ? (Object) 0 : p.getPropertyType() == Long.class ? (Object) 0L : null);
                    return p;
            }
        }

        private static Class<?> simpleType(String kind) {
            switch (kind) {
                case "int":
                    return Integer.class;
                case "long":
                    return Long.class;
                case "boolean":
                    return Boolean.class;
                default:
                    throw new IllegalArgumentException("unknown field type " + kind);
            }
        }
    }

    public static Form form(String number) {
        return FORMS.computeIfAbsent(number, n -> new Form(n, JSON.parseObject(resource("metadata/" + n + ".json"),
                Feature.OrderedField)));
    }

    public static boolean exists(String number) {
        return FORMS.containsKey(number) || Meta.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The text of a classpath resource; an error names the missing one. */
    public static String resource(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no resource " + path);
            }
            String text = IOUtils.toString(in, StandardCharsets.UTF_8);
            // a first line "// ..." says what the file is; it is no part of the data
            return text.startsWith("//") ? text.substring(text.indexOf('\n') + 1) : text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
