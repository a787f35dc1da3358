/*
 * Joins the keys of a JSON object whose values print as "1" with "&&", or returns "无" when no key
 * matches.
 */
package filiale.tongchuan;

import org.json.JSONObject;

public class JSONUtil {
    /**
     * 表参数逻辑计算
     * @param data
     * @return
     */
    public static String meterParams(JSONObject data) {
        String result="";
        for (String key : data.keySet()) {
            // Both the number 1 and the string "1" match here.
            if (String.valueOf(data.get(key)).equals("1")) {
                result += "&&" + key;
            }
        }
        if("".equals(result)){
            result="无";
        }else{
            // Drops the leading "&&", so keys a and b turn "&&a&&b" into "a&&b".
            result=result.substring(2);
        }
        return result;
    }
}
