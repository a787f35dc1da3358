return sql.query(data.sql);
