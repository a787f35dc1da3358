// Stand-in for the maker's platform plugin: decimal arithmetic on numbers or numeric text, HALF_UP.
package com.af.plugins;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CommonTools {

    public static BigDecimal add(Object a, Object b) {
        return decimal(a).add(decimal(b));
    }

    public static BigDecimal div(Object a, Object b) {
        return div(a, b, 10);
    }

    public static BigDecimal div(Object a, Object b, int scale) {
        return decimal(a).divide(decimal(b), scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal mul(Object a, Object b, int scale) {
        return decimal(a).multiply(decimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    private static BigDecimal decimal(Object value) {
        return new BigDecimal(String.valueOf(value));
    }
}
