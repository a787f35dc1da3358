var url = JSON.parse(Java.type('com.telvalia.util.ResourceHelper').getString('config.json')).invoiceurl;
var answer = JSON.parse(Java.type('com.af.plugins.RestTools').post(url + '/invoice/rs/logic/YYGetInvoiceStatus', JSON.stringify({eticket_id: data.id})));
var row = {id: data.id};
if (answer.code == '0000' && answer.status == '开票成功') {
    row.f_bill_code = '' + answer.fpDm;
    row.f_bill_number = '' + answer.fpHm;
    row.fpqqlsh = '' + answer.fpqqlsh;
    row.f_bill_url = new (Java.type('com.telvalia.rs.QnInvoiceService'))().getBillSrc(answer.shareurl, answer.sharecode);
    row.f_bill_state = '开票成功';
} else {
    row.f_sign_result = '' + answer.msg;
}
return entity.partialSave('t_eticket', new (Java.type('org.json.JSONObject'))(JSON.stringify(row)));
