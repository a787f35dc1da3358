// Stand-in for the maker's platform SQL service: runs SQL through a Hibernate SessionFactory built from hibernate.properties.
package com.telvalia.sql;

import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class SqlServer {

    private final SessionFactory sessionFactory;

    public SqlServer() {
        Configuration configuration = new Configuration();
        sessionFactory = configuration.buildSessionFactory(
                new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public JSONArray query(String sql) {
        Session session = sessionFactory.openSession();
        try {
            return toJson(session.createSQLQuery(sql)
                    .setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE).list());
        } finally {
            session.close();
        }
    }

    public int run(String sql) {
        Session session = sessionFactory.openSession();
        try {
            Transaction transaction = session.beginTransaction();
            int count = session.createSQLQuery(sql).executeUpdate();
            transaction.commit();
            return count;
        } finally {
            session.close();
        }
    }

    /** 每行一个JSONObject, 空值为JSONObject.NULL */
    public static JSONArray toJson(java.util.List<?> rows) {
        JSONArray array = new JSONArray();
        for (Object row : rows) {
            JSONObject json = new JSONObject();
            ((Map<?, ?>) row).forEach((key, value) -> json.put(String.valueOf(key), value == null ? JSONObject.NULL : value));
            array.put(json);
        }
        return array;
    }
}
