/*
 * Computes the whole-day gap between two date strings.
 */
package util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class SaleDateUtil {

    /**
     * 两个日期相差的天数(a减b), 日期取前10位yyyy-MM-dd
     */
    public static String getDays(String a, String b) {
        LocalDate end = LocalDate.parse(a.substring(0, 10));
        LocalDate start = LocalDate.parse(b.substring(0, 10));
        // Counting from b to a makes the result negative when a is earlier; any time part after
        // the tenth character is ignored.
        return String.valueOf(ChronoUnit.DAYS.between(start, end));
    }
}
