/*
 * Static one-line conversions between BigDecimal, Integer, String and int, plus half-up rounding
 * of a BigDecimal.
 */
package util;

import java.math.BigDecimal;

/** 
 * 数据类型转换工具
 */  
public class DataTypeSwitch {
    public static int BigDecimalToInt(BigDecimal bd){
        // Any fraction is dropped.
        return bd.intValue();
    }
    public static int IntegerToInt(Integer i){
        // Unboxing a null Integer throws NullPointerException.
        return i;
    }
    public static int StringToInt(String s){
        return Integer.parseInt(s);
    }
    public static String intToString(int i){
        return String.valueOf(i);
    }

    public static BigDecimal BigDecimalRound(BigDecimal b,int i){
        // For example, 2.345 with i=2 gives 2.35.
        return b.setScale(i, BigDecimal.ROUND_HALF_UP);
    }
}
