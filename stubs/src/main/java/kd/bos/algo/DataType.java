// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

/** The types of data-set fields. */
public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType, TimestampType, AnyType
}
