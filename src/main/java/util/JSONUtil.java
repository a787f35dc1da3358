/*
 * Parses a JSON array string, appends one parsed JSON object to it, and returns the array.
 */
package util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    public JSONArray addJson(String jsonstrarr,String jsonstr){
      JSONArray jsonArray = new JSONArray(jsonstrarr);
      JSONObject jsonObject = new JSONObject(jsonstr);
      jsonArray.put(jsonObject);
      return jsonArray;
    }
}
