// Stand-in for the maker's platform error: an HTTP 500 answer with the JSON body {status, msg}.
package com.telvalia.rs.mapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class WebException extends WebApplicationException {

    public WebException(int status, String msg) {
        super(msg, Response.status(500).type(MediaType.APPLICATION_JSON)
                .entity(new JSONObject().put("status", status).put("msg", msg).toString()).build());
    }
}
