package kd.fi.frm.common.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期工具
 */
public class DateUtil {

    /** The time from begin to end as hours, minutes and seconds; leading zero units are left out. */
    public static String getPeriodStr(Date begin, Date end) {
        long seconds = Math.max(0L, (end.getTime() - begin.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(String.format(ResManager.loadKDString("%s小时", "DateUtil_0", "fi-frm-common"), hours));
        }
        if (hours > 0 || minutes > 0) {
            text.append(String.format(ResManager.loadKDString("%s分", "DateUtil_1", "fi-frm-common"), minutes));
        }
        return text.append(String.format(ResManager.loadKDString("%s秒", "DateUtil_2", "fi-frm-common"), seconds % 60L))
                .toString();
    }

    /** The date moved by the days, which may be negative. */
    public static Date addDay(Date date, int days) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
