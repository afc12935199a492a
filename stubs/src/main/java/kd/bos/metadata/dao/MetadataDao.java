// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.metadata.dao;

public class MetadataDao {
    /** The metadata id of a form or entity number; the stand-in uses the number as the id. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return kd.bos.stub.Meta.exists(number) ? number : null;
    }
}
