var job = data.data, StringUtil = Java.type('util.StringUtil');
job.con.forEach(function (row) {
    sql.run("insert into t_job_execute (f_job_id, f_logic_name, f_execute_content, f_state) values (" + StringUtil.getRowSqlText(job.f_job_id)
        + ", " + StringUtil.getRowSqlText(job.logicName) + ", " + StringUtil.getRowSqlText(JSON.stringify(row)) + ", '待执行')");
});
return {jobId: job.f_job_id, count: job.con.length};
