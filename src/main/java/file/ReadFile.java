/*
 * Locates a classpath resource as a URL string and loads that URL's content as a parsed JSON
 * object, so the output of GetResourceURL can feed Read directly.
 */
package file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class ReadFile {

    /**
     * 获取类路径资源的位置
     * @param path 资源路径
     * @return 资源的URL
     */
    public String GetResourceURL(String path) {
        return ReadFile.class.getResource(path).toString();
    }

    /**
     * 读取JSON配置文件
     * @param location 文件的URL
     * @return 解析后的JSON
     */
    public JSONObject Read(String location) {
        try (InputStream in = new URL(location).openStream()) {
            // The bytes are always decoded as UTF-8, and text that is not a valid JSON object
            // makes the org.json constructor throw.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("读取配置文件失败: " + location, e);
        }
    }
}
