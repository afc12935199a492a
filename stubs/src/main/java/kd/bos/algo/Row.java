// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** A row of a data set, read by field name. */
public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
