// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defValue) {
        setName(name);
        setPropertyType(propertyType);
        setDefValue(defValue);
    }
}
