// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The entity type of a form: its header, and its entries by key in getAllEntities. */
public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final Map<String, String> entryParents = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** Registers an entry type and the entity (header or entry) that holds it. */
    public void addEntity(EntityType entry, String parentName) {
        allEntities.put(entry.getName(), entry);
        entryParents.put(entry.getName(), parentName);
    }

    /** The key of the entity holding an entry, or null for the header. */
    public String getEntryParent(String entryName) {
        String parent = entryParents.get(entryName);
        return getName().equals(parent) ? null : parent;
    }

    /** Finds a property of the header or of any entry by its key. */
    public DynamicProperty findProperty(String name) {
        for (EntityType entity : allEntities.values()) {
            DynamicProperty p = entity.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** A copy the form may change: built again from the metadata. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return kd.bos.stub.Meta.form(getName()).newType();
    }

    /** Indexes the properties again after some were added; the stand-in looks them up by name. */
    public void createPropIndexsNoCache() {
    }
}
