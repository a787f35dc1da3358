select f_tablebase, f_userfiles_id f_from_id from t_handplan where f_hand_state = '{state}' {order}
