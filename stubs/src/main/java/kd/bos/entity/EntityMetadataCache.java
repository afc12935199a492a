// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.form(number).getType();
    }
}
