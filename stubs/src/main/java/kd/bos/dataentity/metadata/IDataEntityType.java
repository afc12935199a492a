// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The type that holds this one (an entry's bill), or null for a main type. */
    IDataEntityType getParent();
}
