/*
 * Serves three POST endpoints: one looks up a customer's billing details, one requests an
 * electronic invoice for a payment record, and one polls the invoice status for a payment record.
 * Each endpoint parses the request body as JSON, builds SQL text, runs it through the logic
 * server's "sqlquery" action, and answers with a JSON string whose "code" field carries the
 * outcome. The issuing and polling endpoints both read the remote invoice service address from
 * config.json into a shared static field, post to it with RestTools, and write the resulting state
 * to t_eticket through a partial save. getBillSrc turns the share link returned by the status call
 * into the stored PDF address.
 */
package com.telvalia.rs;

import com.af.plugins.RestTools;
import com.telvalia.entity.EntityServer;
import com.telvalia.logic.LogicServer;
import com.telvalia.util.ExceptionHelper;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.util.Objects;

import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered both as a JAX-RS resource under "qninvoice" and as a Spring component, which is what
 * lets the two server fields below be injected.
 */
@Path("qninvoice")
@Component
public class QnInvoiceService {

    static Logger log = Logger.getLogger(QnInvoiceService.class);

    /**
     * Static, so every request and instance shares one value; openInvoice and searchEticket
     * reassign it from config.json at the start of each call, before any RestTools.post reads it.
     */
    static String invoice_url;

    /**
     * Runs named logic actions; here "sqlquery", whose result is cast to a JSONArray of row
     * objects, and "combineData", whose result is cast to the invoice record id.
     */
    @Autowired
    private LogicServer logicServer;

    /**
     * Used only to write invoice state into t_eticket via partialSave.
     */
    @Autowired
    private EntityServer entityServer;

    /**
     * Looks up buyer details by customer code or, when that key is absent, by card number;
     * f_userinfo_code wins when both are present. If neither key is present nothing is queried and
     * the empty object "{}" is returned.
     */
    @POST
    @Path("GetEticketQuery")
    public String searchUser(String jsonstr) {
        // Parsed outside the try block, so a body that is not valid JSON throws out of the method
        // instead of producing a coded answer.
        JSONObject json = new JSONObject(jsonstr);
        JSONObject info = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            // A body that parses to an empty object is rejected with code 9999 before any query
            // runs.
            if (json.isEmpty()) {
                result.put("code", "9999");
                result.put("errMsg", "传入json有误");
                return result.toString();
            }
            JSONArray users;
            String userinfo = "";
            String sqls;
            if (json.has("f_userinfo_code")) {
                userinfo = json.getString("f_userinfo_code");
                System.out.println("客户编号" + userinfo + json);
                // Single quotes are doubled before the value is spliced into the literal, so a
                // code such as A'1 becomes 'A''1' in the WHERE clause. The left joins can yield
                // several rows for one customer, one per address for example, and only the first
                // row is used below.
                sqls = "select isnull(F_USER_NAME, F_PAPER_NAME)   f_buy_name" +
                        "     , isnull(F_TAXPAYER_ID, '')                                 f_pay_id" +
                        "     , isnull(F_ADDRESS_PHONE, address.F_ADDRESS+ F_USER_PHONE) f_buy_address" +
                        ",f_user_phone,address.f_address" +
                        "     , isnull(F_PAPER_ACCOUNT,'')                                             f_buy_openbank" +
                        "     , isnull(f_email,'')                                             f_email" +
                        "     , isnull(uf.F_USER_TYPE,'')                                                 f_user_type" +
                        " from T_USERINFO info" +
                        " left join T_USERFILES uf on uf.F_USERINFO_ID = info.F_USERINFO_ID and F_TABLE_STATE ='正常'" +
                        "         left join T_USER_ADDRESS address on address.F_USERINFO_ID = info.F_USERINFO_ID" +
                        " where info.f_userinfo_code ='"+userinfo.replace("'", "''")+"'";
                JSONObject sqlJson = new JSONObject();
                sqlJson.put("sql", sqls);
                users = (JSONArray) logicServer.run("sqlquery", sqlJson);
                log.debug("查询到的数据是：" + users);
                // optString returns "" for any column missing from the first row, so absent values
                // come back as empty strings rather than nulls; the column f_user_phone is exposed
                // under the key f_phone.
                if (users.length() > 0) {
                    System.out.println(result + "" + users);
                    info.put("successful", "1");
                    info.put("f_buy_name", users.getJSONObject(0).optString("f_buy_name"));
                    info.put("f_pay_id", users.getJSONObject(0).optString("f_pay_id"));
                    info.put("f_email", users.getJSONObject(0).optString("f_email"));
                    info.put("f_phone", users.getJSONObject(0).optString("f_user_phone"));
                    info.put("f_address", users.getJSONObject(0).optString("f_address"));
                    info.put("f_buy_openbank", users.getJSONObject(0).optString("f_buy_openbank"));
                    info.put("f_user_type", users.getJSONObject(0).optString("f_user_type"));
                    result.put("code", "0000");
                    result.put("info", info);
                    System.out.println(result + "" + users);
                } else {
                    result.put("code", "9999");
                    result.put("errMsg", "查询不到该用户信息");
                }
            } else if(json.has("f_card_id")){
                userinfo = json.getString("f_card_id");
                System.out.println("卡号" + userinfo);
                // Same query with the filter on uf.f_card_id; because the WHERE clause tests a
                // column of the joined T_USERFILES row, only customers with a matching file in
                // state '正常' can match despite the left join.
                sqls = "select isnull(F_USER_NAME, F_PAPER_NAME)   f_buy_name" +
                        "     , isnull(F_TAXPAYER_ID, '')                                 f_pay_id" +
                        "     , isnull(F_ADDRESS_PHONE, address.F_ADDRESS+ F_USER_PHONE) f_buy_address" +
                        ",f_user_phone,address.f_address" +
                        "     , isnull(F_PAPER_ACCOUNT,'')                                             f_buy_openbank" +
                        "     , isnull(f_email,'')                                             f_email" +
                        "     , isnull(uf.F_USER_TYPE,'')                                                 f_user_type" +
                        " from T_USERINFO info" +
                        " left join T_USERFILES uf on uf.F_USERINFO_ID = info.F_USERINFO_ID and F_TABLE_STATE ='正常'" +
                        "         left join T_USER_ADDRESS address on address.F_USERINFO_ID = info.F_USERINFO_ID" +
                        " where uf.f_card_id ='"+userinfo.replace("'", "''")+"'";
                JSONObject sqlJson = new JSONObject();
                sqlJson.put("sql", sqls);
                users = (JSONArray) logicServer.run("sqlquery", sqlJson);
                log.debug("查询到的数据是：" + users);
                // Fills the same keys as the customer-code branch, so callers get one response
                // shape from either lookup.
                if (users.length() > 0) {
                    info.put("successful", "1");
                    info.put("f_buy_name", users.getJSONObject(0).optString("f_buy_name"));
                    info.put("f_email", users.getJSONObject(0).optString("f_email"));
                    info.put("f_pay_id", users.getJSONObject(0).optString("f_pay_id"));
                    info.put("f_phone", users.getJSONObject(0).optString("f_user_phone"));
                    info.put("f_address", users.getJSONObject(0).optString("f_address"));
                    info.put("f_buy_openbank", users.getJSONObject(0).optString("f_buy_openbank"));
                    info.put("f_user_type", users.getJSONObject(0).optString("f_user_type"));
                    result.put("code", "0000");
                    result.put("info", info);
                    System.out.println(result);
                } else {
                    result.put("code", "9999");
                    result.put("errMsg", "查询不到该用户信息");
                }
            }
            log.debug("result" + result);
            return result.toString();
        } catch (Exception e) {
            // Any failure, such as a failed query or a result that is not a JSONArray, answers
            // with the number 500 as code and the message under the key "errmsg".
            result.put("code", 500);
            result.put("errmsg", e.getMessage());
            return result.toString();
        }

    }

    private void init() throws IOException {
    }

    /**
     * 开具电子发票
     */
    @POST
    @Path("OpenEticket")
    public String openInvoice(String jsonstr) {
        //返回的json数据
        JSONObject result = new JSONObject();
        JSONObject json = new JSONObject(jsonstr);
        JSONObject entity = new JSONObject();
        try {
            // Configuration is read on every call; a missing "invoiceurl" key throws and ends in
            // the generic 9999 answer.
            JSONObject configJson = new JSONObject(ResourceHelper.getString("config.json"));
            invoice_url = configJson.getString("invoiceurl");
            // By default the payment is looked up in t_sellinggas, and only a record in state '有效'
            // counts; the id has its single quotes doubled.
            String sqls = "select cast(id as varchar)id, cast(f_userinfo_id as varchar)f_userinfo_id,f_type,f_operator," +
                    "f_operatorid,f_depname,f_depid,f_orgid,f_orgname from t_sellinggas where id = '" + json.optString("id").replace("'", "''") + "' and f_state = '有效'";
            // Only when f_charge_type equals "其他收费" exactly is t_othercharge queried instead, with
            // f_type filled by that literal; a missing field makes optString return "", which
            // keeps the default table.
            if (Objects.equals(json.optString("f_charge_type"), "其他收费")) {
                sqls = "select cast(id as varchar)id, cast(f_userinfo_id as varchar)f_userinfo_id,'其他收费' f_type,f_operator," +
                        "f_operatorid,f_depname,f_depid,f_orgid,f_orgname from t_othercharge where id = '" + json.optString("id").replace("'", "''") + "' and f_state = '有效'";
            }
            JSONObject sqlJson = new JSONObject();
            sqlJson.put("sql", sqls);
            JSONArray sell_result = (JSONArray) logicServer.run("sqlquery", sqlJson);
            System.out.println("sell_result" + sell_result.length());
            //未找到缴费记录返回信息给前台
            if (sell_result.length() == 0) {
                // With no matching payment, code 9999 is returned before any customer query,
                // remote call or save.
                result.put("code", "9999");
                result.put("msg", "该条订单记录未找到");
                return result.toString();
            }

            // Loads buyer details for the customer of the first payment row. checkmsg is 1 when
            // the fields required for the customer's type are non-null: '非民用' also needs the bank
            // account, while for '民用' the taxpayer id may fall back to the ID number; any other
            // type, or no file row, gives 0. The flag travels into combineData and is not read
            // here.
            String sqls2 = "select isnull(F_USER_NAME, F_PAPER_NAME)                                 f_buy_name\n" +
                    "     , isnull(F_TAXPAYER_ID, '')                                 f_pay_id\n" +
                    "     , isnull(F_ADDRESS_PHONE, address.F_ADDRESS + ' ' + F_USER_PHONE) f_buy_address\n" +
                    "     , F_PAPER_ACCOUNT                                                f_buy_openbank\n" +
                    "     , uf.F_USER_TYPE                                                 f_user_type\n" +
                    "     , case\n" +
                    "           when uf.F_USER_TYPE = '非民用' and (F_PAPER_ACCOUNT is not null\n" +
                    "               and isnull(F_ADDRESS_PHONE, address.F_ADDRESS + ' ' + F_USER_PHONE) is not null\n" +
                    "               and isnull(F_TAXPAYER_ID, '') is not null\n" +
                    "               and isnull(F_USER_NAME, F_PAPER_NAME) is not null) then 1\n" +
                    "           when uf.F_USER_TYPE = '民用' and (isnull(F_ADDRESS_PHONE, address.F_ADDRESS + ' ' + F_USER_PHONE) is not null\n" +
                    "               and isnull(F_TAXPAYER_ID, F_IDNUMBER) is not null\n" +
                    "               and isnull(F_USER_NAME, F_PAPER_NAME) is not null) then 1\n" +
                    "           else 0 end                                             checkmsg\n" +
                    "from T_USERINFO info\n" +
                    "         left join T_USERFILES uf on uf.F_USERINFO_ID = info.F_USERINFO_ID and F_TABLE_STATE ='正常'\n" +
                    "         left join T_USER_ADDRESS address on address.F_USERINFO_ID = info.F_USERINFO_ID\n" +
                    "where info.F_USERINFO_ID = '" + sell_result.getJSONObject(0).getString("f_userinfo_id") + "'";
            JSONObject sqlJson2 = new JSONObject();
            sqlJson2.put("sql", sqls2);
            // With no customer row, getJSONObject(0) below throws and the request ends in the
            // generic 9999 answer with nothing saved.
            JSONArray userinfo = (JSONArray) logicServer.run("sqlquery", sqlJson2);
            log.debug("userinfo:" + userinfo);
            //缴费单号为JSONArray对象传入
            userinfo.getJSONObject(0).put("id",sell_result);
            // The payment id is passed to combineData as a one-element JSON array under "id",
            // replacing the row array stored under that key just above.
            JSONArray sell_id = new JSONArray();
            sell_id.put(sell_result.getJSONObject(0).optString("id"));
            log.debug("sell_id" + sell_id);
            userinfo.getJSONObject(0).put("id", sell_id);
            // f_type from the payment row becomes f_charge_type, with "售气收费" used when the column
            // is absent.
            userinfo.getJSONObject(0).put("f_charge_type", sell_result.getJSONObject(0).optString("f_type", "售气收费"));
            userinfo.getJSONObject(0).put("f_operator", sell_result.getJSONObject(0).optString("f_operator"));
            userinfo.getJSONObject(0).put("f_operatorid", sell_result.getJSONObject(0).optString("f_operatorid"));
            userinfo.getJSONObject(0).put("f_depname", sell_result.getJSONObject(0).optString("f_depname"));
            userinfo.getJSONObject(0).put("f_orgid", sell_result.getJSONObject(0).optString("f_orgid"));
            // The bank account always comes from the request: the value read by the query is
            // overwritten, and when the request has no such key it becomes an empty string.
            userinfo.getJSONObject(0).put("f_buy_openbank", json.has("f_buy_openbank")?json.optString("f_buy_openbank"):"");
            // combineData receives the assembled row as a JSON string and returns the id that keys
            // both remote calls and the final partialSave.
            String eticket_id = (String) logicServer.run("combineData", userinfo.getJSONObject(0).toString());
            entity.put("id", eticket_id);
            // The body is built from unquoted text, so org.json's lenient parser decides from the
            // id's characters whether eticket_id is sent as a number or a string. Only a response
            // code of "0000" counts as an accepted request.
            JSONObject openjson = new JSONObject(RestTools.post(invoice_url + "/invoice/rs/logic/YYGetInvoice", new JSONObject("{eticket_id: " + eticket_id + "}")));
            log.debug("开票请求返回数据为：" + openjson);
            if (openjson.optString("code").equals("0000")) {
                //更新发票表
                entity.put("f_bill_state", "等待查询");
                // Waits three seconds before the single status query, blocking the request thread
                // for that time.
                Thread.sleep(3000);
                JSONObject searchJson = new JSONObject(RestTools.post(invoice_url + "/invoice/rs/logic/YYGetInvoiceStatus", new JSONObject("{eticket_id: " + eticket_id + "}")));
                log.debug("查询请求返回数据为：" + searchJson);
                // A status reply without a code key is treated as a timeout; when a code is
                // present, only the status text decides the branch, whatever that code is.
                if (!searchJson.has("code")) {
                    entity.put("f_sign_result", "查询超时，请前往发票记录页面重新查询");
                    result.put("code", "0011");
                    result.put("msg", "查询超时，请前往发票记录页面重新查询");
                } else if (searchJson.optString("status").equals("开票成功")) {
                    // get throws if fpDm, fpHm or fpqqlsh is missing, which skips the save and
                    // returns the generic error; String.valueOf keeps numeric values as their
                    // text.
                    entity.put("f_bill_code", String.valueOf(searchJson.get("fpDm")));
                    entity.put("f_bill_number", String.valueOf(searchJson.get("fpHm")));
                    entity.put("fpqqlsh", String.valueOf(searchJson.get("fpqqlsh")));
                    entity.put("f_bill_url", getBillSrc(searchJson.getString("shareurl"), searchJson.getString("sharecode")));
                    entity.put("f_bill_state", "开票成功");
                    result.put("code", "0000");
                    result.put("pdf_url", entity.optString("f_bill_url"));
                } else {
                    // Any other status keeps the record at "等待查询" and stores the remote message,
                    // so a later SearchEticket call can complete it.
                    entity.put("f_sign_result", searchJson.optString("msg"));
                    entity.put("f_bill_state", "等待查询");
                    result.put("code", "0011");
                    result.put("msg", "查询超时，请稍后再试，如有疑问可拨打客服热线");
                }

            } else {
                // A rejected request is saved as "开票失败"; searchEticket filters out that state, so
                // polling by payment id will not pick this record up.
                entity.put("f_bill_state", "开票失败");
                entity.put("f_sign_result", "开票失败,需要查询日志。");
                result.put("code", "9999");
                result.put("msg", "开票失败,需要查询日志。");
            }
            // 保存发票数据
            entityServer.partialSave("t_eticket", entity);
            return result.toString();
        } catch (Exception e) {
            log.error(ExceptionHelper.stackToString(e));
            result.put("code", "9999");
            result.put("msg", "发票开具出错");
            return result.toString();
        }
    }
    /**
     * 根据订单号查询相应发票信息
     */
    @POST
    @Path("SearchEticket")
    public String searchEticket(String jsonstr) {
        JSONObject param = new JSONObject(jsonstr);
        //返回的json数据
        JSONObject result = new JSONObject();
        JSONObject entity = new JSONObject();
        try {
            JSONObject configJson = new JSONObject(ResourceHelper.getString("config.json"));
            invoice_url = configJson.getString("invoiceurl");
            // Finds the invoice linked to the payment through t_ticketrelated, skipping invoices
            // in state '开票失败'. Because that filter tests a column of the last join, a payment with
            // no linked invoice yields no row at all rather than a row with a null id. getString
            // throws when the request has no id.
            String sqls = "select f_eticket_id from t_sellinggas A  left join t_ticketrelated B on A.id=B.f_sell_id " +
                    "left join t_eticket C on C.id = B.f_eticket_id where A.id = '" + param.getString("id").replace("'", "''") + "' and C.f_bill_state != '开票失败'";
            if (Objects.equals(param.optString("f_charge_type"), "其他收费")) {
                sqls = "select f_eticket_id from t_othercharge A  left join t_ticketrelated B on A.id=B.f_sell_id " +
                        "left join t_eticket C on C.id = B.f_eticket_id where A.id = '" + param.getString("id").replace("'", "''") + "' and C.f_bill_state != '开票失败'";
            }
            JSONObject sqlJson2 = new JSONObject();
            sqlJson2.put("sql", sqls);
            JSONArray sell_result = (JSONArray) logicServer.run("sqlquery", sqlJson2);
            System.out.println("sell_result" + sell_result.length());
            log.debug("sell_result"+sell_result);
            // Exactly one live invoice is required: zero rows answer that no invoice exists, more
            // than one answer a data error, and both return before any remote call or save.
            if(sell_result.length()==1){
                String eticket_id = sell_result.getJSONObject(0).getString("f_eticket_id");
                entity.put("id", eticket_id);
                log.debug("eticket_id"+eticket_id);
                JSONObject searchJson = new JSONObject(RestTools.post(invoice_url + "/invoice/rs/logic/YYGetInvoiceStatus", new JSONObject("{eticket_id: " + eticket_id +"}")));
                log.debug("查询请求返回数据为：" + searchJson);
                // Unlike openInvoice, any code other than "0000", including a missing one, is
                // treated and stored as a timeout.
                if (!(searchJson.optString("code")).equals("0000")) {
                    entity.put("f_sign_result", "查询超时，请前往发票记录页面重新查询");
                    result.put("code", "0011");
                    result.put("msg","查询超时，请前往发票记录页面重新查询");
                }else {
                    // getString throws when status is absent, ending in the generic error without
                    // a save.
                    if (searchJson.getString("status").equals("开票成功")) {
                        entity.put("f_bill_code", String.valueOf(searchJson.get("fpDm")));
                        entity.put("f_bill_number", String.valueOf(searchJson.get("fpHm")));
                        entity.put("fpqqlsh", String.valueOf(searchJson.get("fpqqlsh")));
                        entity.put("f_bill_url", getBillSrc(searchJson.getString("shareurl"), searchJson.getString("sharecode")));
                        entity.put("f_bill_state", "开票成功");
                        result.put("code", "0000");
                        result.put("pdf_url", entity.optString("f_bill_url"));
                    }else{
                        // get throws when msg is absent, so a pending reply without a message ends
                        // in the generic error instead of being saved.
                        entity.put("f_sign_result", String.valueOf(searchJson.get("msg")));
                        entity.put("f_bill_state", "等待查询");
                        result.put("code", "0011");
                        result.put("msg","查询超时，请稍后再试，如有疑问可拨打客服热线");
                    }
                }
            }else{
                result.put("code", "9999");
                result.put("msg",sell_result.length()>1?"数据异常请检查！":"该条记录没有对应的发票记录！");
                return result.toString();
            }
            // 保存发票数据
            entityServer.partialSave("t_eticket", entity);
            log.debug("result"+result);
            return result.toString();
        } catch (Exception e) {
            log.error(ExceptionHelper.stackToString(e));
            result.put("code", "9999");
            result.put("msg", "查询状态出错");
            return result.toString();
        }
    }

    public String getBillSrc(String src, String sharecode) {
        String authCode = src.split("/s/")[1].split("\\?")[0];
        String tenantId = src.split("tenantId=")[1];
        return "https://yonbip.diwork.com/yonbip-fi-taxweb/ucf-wh/ent-views/fpExtract/get_fapiao.html?pwd=" + sharecode + "&authCode=" + authCode + "&tenantId=" + tenantId;
    }


}
