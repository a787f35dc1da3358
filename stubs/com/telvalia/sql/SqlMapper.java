// Stand-in for the maker's platform SQL registry: the text of sql/<name>.sql on the classpath.
package com.telvalia.sql;

import com.telvalia.util.ResourceHelper;

import java.io.IOException;

public class SqlMapper {

    public static String getSql(String name) {
        try {
            return ResourceHelper.getString("sql/" + name + ".sql");
        } catch (IOException e) {
            return null;
        }
    }
}
