return {total: 2500, tableName: 't_handplan', condition: "f_meter_state = '未抄表'", f_mark: 'audit'};
