// Stand-in for the maker's platform plugin: yyyy-MM-dd date arithmetic, a date read from its first 10 characters.
package com.af.plugins;

import java.time.LocalDate;

public class DateTools {

    public static String getNow2() {
        return LocalDate.now().toString();
    }

    public static String nextMonth(String date, String n) {
        return date(date).plusMonths(Long.parseLong(n)).toString();
    }

    public static String getDelayDate(String date, String unit, String n) {
        if (!"DAY".equals(unit)) {
            throw new IllegalArgumentException("不支持的单位: " + unit);
        }
        return date(date).plusDays(Long.parseLong(n)).toString();
    }

    public static boolean compareDate(String a, String b) {
        return date(a).isAfter(date(b));
    }

    static LocalDate date(String date) {
        return LocalDate.parse(date.substring(0, 10));
    }
}
