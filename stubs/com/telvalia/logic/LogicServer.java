// Stand-in for the maker's platform logic engine: runs the named logic script logic/<name>.js from the classpath with Nashorn.
package com.telvalia.logic;

import com.telvalia.entity.EntityServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ResourceHelper;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogicServer {

    static Logger log = Logger.getLogger(LogicServer.class);

    private final ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");

    @Autowired
    private SqlServer sqlServer;

    @Autowired
    private EntityServer entityServer;

    public Object run(String name, JSONObject params) throws Exception {
        return run(name, params.toString());
    }

    public Object run(String name, String params) throws Exception {
        String script = ResourceHelper.getString("logic/" + name + ".js");
        Bindings bindings = engine.createBindings();
        bindings.put("params", new JSONObject(params).toString());
        bindings.put("sql", sqlServer);
        bindings.put("entity", entityServer);
        bindings.put("logic", this);
        Object result = engine.eval("var data = JSON.parse(params);\n(function () {\n" + script + "\n})();", bindings);
        if (result instanceof ScriptObjectMirror) {
            String json = (String) ((ScriptObjectMirror) bindings.get("JSON")).callMember("stringify", result);
            return ((ScriptObjectMirror) result).isArray() ? new JSONArray(json) : new JSONObject(json);
        }
        return result;
    }

    public void debug(String msg, Exception e) {
        log.debug(msg, e);
    }
}
