if (data.con && data.con.fail) {
    throw '失败的行';
}
delete data.logicName;
return sql.run("insert into t_sms (f_phone, f_content, f_state) values ('testRow', " + Java.type('util.StringUtil').getRowSqlText(JSON.stringify(data)) + ", '测试')");
