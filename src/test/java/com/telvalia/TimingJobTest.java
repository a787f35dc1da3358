/*
 * Checks timed jobs. A start-up job gives unread hand plans the reader now named on their file,
 * using the rows TestService seeds before the context starts. AutoSMSManage.doJob writes a balance
 * notice to t_sms for each IoT meter in use.
 */
package com.telvalia;

import static com.telvalia.TestService.await;
import static com.telvalia.TestService.bean;
import static com.telvalia.TestService.query;
import static com.telvalia.TestService.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.timingJob.AutoSMSManage;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class TimingJobTest {

    @Test
    void handPlansTakeTheirFileReaderAtStart() throws Exception {
        // The start-up job runs in the background, so the change is polled.
        await(() -> query("select id from t_handplan where f_userfiles_id = 9001 and f_inputtor = '新抄表员'").length() == 1);
        // Only the unread 9001 plan takes the new reader. The read plan keeps the old one, and the
        // 9002 plan already matched.
        assertEquals("[{\"f_inputtor\":\"新抄表员\",\"f_meter_state\":\"未抄表\"},{\"f_inputtor\":\"旧抄表员\",\"f_meter_state\":\"已抄表\"},"
                        + "{\"f_inputtor\":\"甲\",\"f_meter_state\":\"未抄表\"}]",
                query("select f_inputtor, f_meter_state from t_handplan where f_userfiles_id in (9001, 9002) order by id").toString());
    }

    @Test
    void doJobWritesABalanceNoticePerIotMeterInUse() {
        run("insert into t_userinfo (f_userinfo_id, f_user_name, f_user_phone) values (7301, '王芳', '13700000001'), (7302, '刘强', '13700000002')");
        // Three meters: an IoT meter in use, an IoT meter stopped ('停用'), and a mechanical meter
        // in use. Only the first should get a notice.
        run("insert into t_userfiles (f_userinfo_id, f_meter_classify, f_table_state, f_balance) values"
                + " (7301, '物联网表', '正常', 12.5), (7301, '物联网表', '停用', 3), (7302, '机表', '正常', 8)");
        // There is no await, so the notice must be written before doJob returns.
        bean(AutoSMSManage.class).doJob();
        // Filtering by the seeded phone prefix leaves out rows from other tests.
        JSONArray notices = query("select f_phone, f_content, f_state from t_sms where f_phone like '1370000000%'");
        assertEquals(1, notices.length());
        assertEquals("13700000001", notices.getJSONObject(0).getString("f_phone"));
        assertEquals("待发送", notices.getJSONObject(0).getString("f_state"));
        // The balance 12.5 appears with two decimals, as 12.50.
        assertEquals("尊敬的王芳用户, 您的物联网表余额为12.50元, 请及时充值。", notices.getJSONObject(0).getString("f_content"));
    }
}
