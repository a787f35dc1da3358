// Stand-in for the maker's platform Redis cache: keeps the latest value per key in memory.
package com.af.plugins.timeoutReturn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class TimeCache {

    private final Map<String, JSONObject> cache = new ConcurrentHashMap<>();

    public void setCahce(String key, JSONObject value) {
        cache.put(key, value);
    }
}
