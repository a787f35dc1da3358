// Stand-in for the maker's platform helper: raises an error answer from {status, msg}.
package com.telvalia.util;

import com.telvalia.rs.mapper.WebException;

import org.json.JSONObject;

public class Util {

    public void error(JSONObject e) {
        throw new WebException(e.getInt("status"), e.getString("msg"));
    }
}
