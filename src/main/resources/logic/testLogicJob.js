return sql.run("update t_job set f_state = '已执行' where id = " + Java.type('util.StringUtil').getRowSqlText(data.jobId));
