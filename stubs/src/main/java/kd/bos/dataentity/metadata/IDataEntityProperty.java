// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    String getAlias();
}
