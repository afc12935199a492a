// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefValue(BigDecimal.ZERO);
    }
}
