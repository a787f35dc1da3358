/*
 * Covers three pieces of the context: the buyer lookup of QnInvoiceService.searchUser, the
 * UpdateSelfHand timer job, and the paging of named SQL by SqlService. Each test seeds its own
 * rows with run. It then checks either the JSON the service answers or rows read back with query.
 */
package com.telvalia;

import static com.telvalia.TestService.bean;
import static com.telvalia.TestService.query;
import static com.telvalia.TestService.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telvalia.rs.QnInvoiceService;
import com.telvalia.rs.SqlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import timer.UpdateSelfHand;

class ServiceStartTest {

    @Test
    void getEticketQueryFindsTheBuyerByCodeOrCard() {
        // The user row gets a generated id. The following inserts look it up by the code Q001
        // instead of fixing one.
        run("insert into t_userinfo (f_userinfo_code, f_user_name, f_user_phone, f_email) values ('Q001', '张三', '13800000001', 'z@s.cn')");
        run("insert into t_userfiles (f_userinfo_id, f_table_state, f_user_type, f_card_id) select f_userinfo_id, '正常', '民用', 'QC001'"
                + " from t_userinfo where f_userinfo_code = 'Q001'");
        run("insert into t_user_address (f_userinfo_id, f_address) select f_userinfo_id, '西安市1号' from t_userinfo where f_userinfo_code = 'Q001'");
        QnInvoiceService service = bean(QnInvoiceService.class);
        // A lookup by user code and one by card id must give the same buyer details.
        for (String request : new String[]{"{\"f_userinfo_code\":\"Q001\"}", "{\"f_card_id\":\"QC001\"}"}) {
            JSONObject answer = new JSONObject(service.searchUser(request));
            assertEquals("0000", answer.getString("code"));
            JSONObject info = answer.getJSONObject("info");
            assertEquals("张三", info.getString("f_buy_name"));
            assertEquals("13800000001", info.getString("f_phone"));
            assertEquals("西安市1号", info.getString("f_address"));
            assertEquals("民用", info.getString("f_user_type"));
            assertEquals("z@s.cn", info.getString("f_email"));
        }
        // A request with neither key answers only errMsg. An unknown code answers 9999 with its
        // own message.
        assertEquals("传入json有误", new JSONObject(service.searchUser("{}")).getString("errMsg"));
        JSONObject unknown = new JSONObject(service.searchUser("{\"f_userinfo_code\":\"nobody\"}"));
        assertEquals("9999", unknown.getString("code"));
        assertEquals("查询不到该用户信息", unknown.getString("errMsg"));
    }

    @Test
    void updateSelfHandVoidsSelfReadPlansOnlyWhenSwitchedOn() throws Exception {
        // Two plans awaiting audit for file 7001: one whose source is the WeChat official account
        // and one from the service counter.
        run("insert into t_handplan (f_userfiles_id, f_meter_state, f_hand_state, f_meter_source) values"
                + " (7001, '待审核', '有效', '微信公众号'), (7001, '待审核', '有效', '营业厅')");
        String states = "select f_hand_state from t_handplan where f_userfiles_id = 7001 order by id";
        // With no '自助抄表' setting, the job leaves both plans '有效'.
        bean(UpdateSelfHand.class).updateSelfHand();
        assertEquals("[{\"f_hand_state\":\"有效\"},{\"f_hand_state\":\"有效\"}]", query(states).toString());
        // Once the setting is '是', the next pass voids the self-read plan only and leaves the
        // counter plan as it was.
        run("insert into t_singlevalue (name, value) values ('自助抄表', '是')");
        bean(UpdateSelfHand.class).updateSelfHand();
        assertEquals("[{\"f_hand_state\":\"作废\"},{\"f_hand_state\":\"有效\"}]", query(states).toString());
    }

    @Test
    void dialectPagesANamedSql() {
        run("insert into t_userfiles (f_userfiles_id) values (7002)");
        for (int i = 1; i <= 5; i++) {
            // Five plans with tablebase 1 to 5, inserted in that order.
            run("insert into t_handplan (f_userfiles_id, f_hand_state, f_tablebase) values (7002, '分页', " + i + ")");
        }
        String params = "{\"data\":{\"state\":\"分页\"}}";
        // The arguments are page and page size. Page 2 of size 2 skips two rows and gives [3, 4],
        // and page 1 gives [1, 2].
        assertEquals("[3, 4]", tablebases(bean(SqlService.class).txExecute("testHandPlans", 2, 2, params)));
        assertEquals("[1, 2]", tablebases(bean(SqlService.class).txExecute("testHandPlans", 1, 2, params)));
        String unordered = "{\"data\":{\"state\":\"分页\",\"order\":\"\"}}";
        // testPages must page the same way whether its order parameter is empty or "order by id".
        assertEquals("[3, 4]", tablebases(bean(SqlService.class).txExecute("testPages", 2, 2, unordered)));
        String ordered = unordered.replace("\"order\":\"\"", "\"order\":\"order by id\"");
        assertEquals("[3, 4]", tablebases(bean(SqlService.class).txExecute("testPages", 2, 2, ordered)));
    }

    /**
     * Reduces a JSON answer to its f_tablebase values as text, for example "[3, 4]".
     */
    private static String tablebases(String rows) {
        JSONArray array = new JSONArray(rows);
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getJSONObject(i).getInt("f_tablebase");
        }
        return java.util.Arrays.toString(values);
    }
}
