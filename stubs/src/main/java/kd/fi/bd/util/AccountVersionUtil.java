// Stand-in for an outside module, not the real one.
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Account versions: the current version of an account ends on 2999-12-31. */
public class AccountVersionUtil {
    public static Date getEndDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
