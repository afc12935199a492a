// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.dao;

public class MetadataDao {
    /** The runtime metadata of a form or entity by its id (the stand-in's ids are the numbers). */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return category == MetaCategory.Form ? new kd.bos.metadata.form.FormMetadata(id) : new kd.bos.metadata.entity.EntityMetadata(id);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return kd.bos.stub.Meta.exists(number) ? number : null;
    }
}
