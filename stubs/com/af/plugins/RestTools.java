// Stand-in for the maker's platform plugin: an HTTP POST of JSON that answers the body.
package com.af.plugins;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RestTools {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static String post(String url, JSONObject body) throws Exception {
        return post(url, body.toString());
    }

    public static String post(String url, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() / 100 != 2) {
            throw new Exception("请求失败 " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
