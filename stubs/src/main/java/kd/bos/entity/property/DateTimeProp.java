// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
