var StringUtil = Java.type('util.StringUtil');
if (data.data.jobId) {
    return sql.run("update t_job_execute set f_state = '已执行' where f_job_id = " + StringUtil.getRowSqlText(data.data.jobId));
}
var jobs = JSON.parse(sql.query("select top 1 f_job_id, f_logic_name from t_job_execute where f_state = '待执行' order by id").toString());
if (jobs.length == 0) {
    return null;
}
var rows = sql.query("select f_execute_content from t_job_execute where f_state = '待执行' and f_job_id = " + jobs[0].f_job_id + " order by id");
return {code: 1000, jobId: jobs[0].f_job_id, logicName: jobs[0].f_logic_name, executeParam: JSON.parse(rows.toString())};
