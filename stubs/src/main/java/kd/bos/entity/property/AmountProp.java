// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
