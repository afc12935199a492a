// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] fieldNames, DataType[] types) {
        return new RowMeta(fieldNames, types);
    }
}
