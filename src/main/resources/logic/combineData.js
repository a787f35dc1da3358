var StringUtil = Java.type('util.StringUtil'), sellIds = data.id;
delete data.id;
delete data.checkmsg;
data.f_bill_state = '待开票';
var id = '' + entity.partialSave('t_eticket', new (Java.type('org.json.JSONObject'))(JSON.stringify(data)));
sellIds.forEach(function (sellId) {
    sql.run("insert into t_ticketrelated (f_sell_id, f_eticket_id) values (" + StringUtil.getRowSqlText(sellId) + ", '" + id + "')");
});
return id;
