/*
 * Checks how QnInvoiceService issues and looks up electronic invoices for the payments of one
 * seeded buyer, against the invoice server that TestService starts. invoiceOf issues an invoice
 * and checks the single t_eticket row that t_ticketrelated links to the payment id. The lookup
 * test reuses that row's URL. The polling test only waits on the ticket that TestService seeded
 * before the context started.
 */
package com.telvalia;

import static com.telvalia.TestService.await;
import static com.telvalia.TestService.bean;
import static com.telvalia.TestService.query;
import static com.telvalia.TestService.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.rs.QnInvoiceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QnInvoiceTest {

    private final QnInvoiceService service = bean(QnInvoiceService.class);

    /**
     * Runs once for the class. Buyer 7201 serves every test, and its rows stay in the shared
     * database.
     */
    @BeforeAll
    static void buyer() {
        run("insert into t_userinfo (f_userinfo_id, f_userinfo_code, f_user_name, f_user_phone) values (7201, 'E001', '李雷', '13900000000')");
        run("insert into t_userfiles (f_userinfo_id, f_table_state, f_user_type) values (7201, '正常', '民用')");
        run("insert into t_user_address (f_userinfo_id, f_address) values (7201, '西安市2号')");
    }

    private JSONObject invoiceOf(String request) {
        JSONObject answer = new JSONObject(service.openInvoice(request));
        // The answer is passed as the failure message, so a wrong code shows the whole reply.
        assertEquals("0000", answer.getString("code"), answer.toString());
        // The payment id from the request finds its ticket through t_ticketrelated, and exactly
        // one ticket may match.
        JSONArray eticket = query("select e.* from t_eticket e join t_ticketrelated r on r.f_eticket_id = e.id"
                + " where r.f_sell_id = '" + new JSONObject(request).getString("id") + "'");
        assertEquals(1, eticket.length());
        JSONObject row = eticket.getJSONObject(0);
        assertEquals("李雷", row.getString("f_buy_name"));
        // The buyer's address and phone are joined with a single space.
        assertEquals("西安市2号 13900000000", row.getString("f_buy_address"));
        assertEquals("开票成功", row.getString("f_bill_state"));
        assertEquals(answer.getString("pdf_url"), row.getString("f_bill_url"));
        assertTrue(row.getString("f_bill_number").matches("\\d{8}"));
        return row;
    }

    @Test
    void openEticketIssuesTheInvoiceOfAPayment() {
        run("insert into t_sellinggas (id, f_userinfo_id, f_type, f_operator, f_state) values (7211, 7201, '售气收费', '韩梅', '有效')");
        run("insert into t_othercharge (id, f_userinfo_id, f_operator, f_state) values (7212, 7201, '韩梅', '有效')");
        // With no f_charge_type the invoice is for the t_sellinggas sale. Id 7212 exists only in
        // t_othercharge, so the call succeeds only when '其他收费' is passed.
        assertEquals("售气收费", invoiceOf("{\"id\":\"7211\"}").getString("f_charge_type"));
        assertEquals("其他收费", invoiceOf("{\"id\":\"7212\",\"f_charge_type\":\"其他收费\"}").getString("f_charge_type"));
        // An id with no payment answers only a message, with no ticket written.
        assertEquals("该条订单记录未找到", new JSONObject(service.openInvoice("{\"id\":\"7299\"}")).getString("msg"));
    }

    @Test
    void searchEticketAnswersTheInvoiceOfAPayment() {
        run("insert into t_sellinggas (id, f_userinfo_id, f_type, f_state) values (7221, 7201, '售气收费', '有效')");
        run("insert into t_sellinggas (id, f_userinfo_id, f_type, f_state) values (7222, 7201, '售气收费', '有效')");
        String url = invoiceOf("{\"id\":\"7221\"}").getString("f_bill_url");
        JSONObject answer = new JSONObject(service.searchEticket("{\"id\":\"7221\"}"));
        assertEquals("0000", answer.getString("code"));
        assertEquals(url, answer.getString("pdf_url"));
        // A payment that has not been invoiced answers the message that no invoice record matches.
        assertEquals("该条记录没有对应的发票记录！", new JSONObject(service.searchEticket("{\"id\":\"7222\"}")).getString("msg"));
    }

    @Test
    void waitingInvoicesArePolledUntilIssued() throws Exception {
        // The seeded ticket starts as '等待查询'. It must reach '开票成功' with an http URL within the
        // await deadline.
        await(() -> query("select id from t_eticket where f_bill_state = '开票成功' and f_bill_url like 'http%' and id = "
                + TestService.POLLED_ETICKET_ID).length() == 1);
    }
}
