return sql.query("select distinct f.f_userfiles_id, f.f_inputtor from t_userfiles f join t_handplan h on h.f_userfiles_id = f.f_userfiles_id"
    + " where h.f_meter_state = '未抄表' and isnull(h.f_inputtor, '') != f.f_inputtor");
