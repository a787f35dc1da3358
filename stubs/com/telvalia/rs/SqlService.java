// Stand-in for the maker's platform SQL service: one page of a named SQL, paged by the Hibernate dialect.
package com.telvalia.rs;

import com.telvalia.sql.SqlMapper;
import com.telvalia.sql.SqlServer;

import org.hibernate.Session;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlService {

    @Autowired
    private SqlServer sqlServer;

    public String txExecute(String sqlName, int pageNo, int pageSize, String params) {
        String sql = SqlMapper.getSql(sqlName);
        JSONObject data = new JSONObject(params).getJSONObject("data");
        for (String key : data.keySet()) {
            sql = sql.replace("{" + key + "}", String.valueOf(data.get(key)));
        }
        Session session = sqlServer.getSessionFactory().openSession();
        try {
            return SqlServer.toJson(session.createSQLQuery(sql.trim())
                    .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE)
                    .setFirstResult((pageNo - 1) * pageSize).setMaxResults(pageSize).list()).toString();
        } finally {
            session.close();
        }
    }
}
