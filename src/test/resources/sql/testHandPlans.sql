select h.id, h.f_tablebase, f.f_meter_classify, f.f_meter_brand from t_handplan h
join t_userfiles f on f.f_userfiles_id = h.f_userfiles_id where h.f_hand_state = '{state}' order by h.id
