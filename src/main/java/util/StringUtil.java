/*
 * Helpers that split text into a JSON array and build quoted SQL literal text from values.
 */
package util;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {

    public static JSONArray StringSplit2Array(String text , String regEx){

        // regEx is a regular expression; trailing empty pieces are dropped, so "a,b,," gives
        // ["a","b"].
        return new JSONArray(text.split(regEx));
    }

    /**
     * 转为SQL语句中的值文本,空值返回null
     * @param str 值
     * @return 带引号的值文本或null
     */
    public static String getRowSqlText(Object str){
        // Both Java null and JSONObject.NULL give unquoted null; O'Brien becomes 'O''Brien'.
        if(str!=null&&str!=JSONObject.NULL)
        {
            // 单引号转义,防止SQL注入
            return "'"+str.toString().replace("'", "''")+"'";
        }else{
            return "null";
        }

    }


}
