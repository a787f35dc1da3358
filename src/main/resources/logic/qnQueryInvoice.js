return sql.query("select id from t_eticket where f_bill_state = '等待查询'");
