package util;

import com.alibaba.excel.EasyExcel;
import com.telvalia.rs.mapper.WebException;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Reads the first sheet of an .xls or .xlsx file into a JSON array of row maps.
 */
public class ExcelReadUtil {
    public  JSONArray  read(String filepath){
         // Backslashes become slashes so the file name can be taken after the last slash.
         filepath= filepath.replace("\\","/");
         String fileName = filepath.split("/")[filepath.split("/").length-1];
         List<Map>  data = null;
         if(fileName.endsWith("xls")||fileName.endsWith("xlsx")) //excel文件读取
         {
            data = EasyExcel.read(filepath).sheet(0).doReadSync();
         }else{
            // Any other extension fails with an HTTP-style 500 error.
            throw new WebException(500,"非excel文件暂时未作处理.如有需求,请联系开发人员!!!!");
         }
        return new JSONArray(data);
    }

}
