var StringUtil = Java.type('util.StringUtil');
return sql.run("update t_handplan set f_inputtor = " + StringUtil.getRowSqlText(data.f_inputtor)
    + " where f_meter_state = '未抄表' and f_userfiles_id = " + StringUtil.getRowSqlText(data.f_userfiles_id));
