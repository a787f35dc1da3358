package util;

public class UserFilesUtil {
    /**
     * 字符串不够时在前面填充相应的字符
     * @param sourcestr 源字符串
     * @param strobj 填充的字符对象
     * @param strLen 制定返回的字符串长度
     * @return 填充后的字符串
     */
    public static String fillString( String sourcestr  , String strobj, Integer strLen ){
        int strlen = sourcestr.length();
        // Longer sources come back untruncated.
        if(strlen>=strLen){
            return sourcestr;
        }else{
            StringBuilder sb = new StringBuilder();
            // strobj is added once per missing character, so "xy" padding "ab" to 5 gives
            // "xyxyxyab".
            for(int i=0; i<(strLen-strlen);i++){
                sb.append(strobj);
            }
            sb.append(sourcestr);
            return sb.toString();
        }
    }

}
