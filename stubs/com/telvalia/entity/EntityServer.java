// Stand-in for the maker's platform entity service: saves the given columns of one row.
package com.telvalia.entity;

import com.telvalia.sql.SqlServer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import util.StringUtil;

@Component
public class EntityServer {

    @Autowired
    private SqlServer sqlServer;

    public Object partialSave(String table, JSONObject row) {
        Object id = row.opt("id");
        List<String> columns = new ArrayList<>(row.keySet());
        if (id != null && sqlServer.query("select id from " + table + " where id = " + StringUtil.getRowSqlText(id)).length() > 0) {
            columns.remove("id");
            List<String> sets = new ArrayList<>();
            for (String column : columns) {
                sets.add(column + " = " + StringUtil.getRowSqlText(row.get(column)));
            }
            sqlServer.run("update " + table + " set " + String.join(", ", sets) + " where id = " + StringUtil.getRowSqlText(id));
            return id;
        }
        List<String> values = new ArrayList<>();
        for (String column : columns) {
            values.add(StringUtil.getRowSqlText(row.get(column)));
        }
        String sql = "insert into " + table + " (" + String.join(", ", columns) + ") values (" + String.join(", ", values) + ")";
        Session session = sqlServer.getSessionFactory().openSession();
        try {
            Object key = session.doReturningWork(connection -> {
                try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                    statement.executeUpdate();
                    ResultSet keys = statement.getGeneratedKeys();
                    return keys.next() ? keys.getObject(1) : null;
                }
            });
            return id != null ? id : key;
        } finally {
            session.close();
        }
    }
}
