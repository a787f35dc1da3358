return sql.run("insert into t_sms (f_phone, f_content, f_state) select i.f_user_phone, '尊敬的' + isnull(i.f_user_name, '') + '用户, 您的物联网表余额为'"
    + " + cast(f.f_balance as varchar) + '元, 请及时充值。', '待发送' from t_userfiles f join t_userinfo i on i.f_userinfo_id = f.f_userinfo_id"
    + " where f.f_meter_classify = '物联网表' and f.f_table_state = '正常'");
