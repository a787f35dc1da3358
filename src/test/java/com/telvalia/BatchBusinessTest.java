/*
 * Runs the batch entry points of BatchBusinessBase with the testRow logic and checks what they
 * leave behind in t_sms and in the job tables. Each test builds a JSON body and splices in JOB.
 * The rows come from batchParam, from sqlParam through a named SQL, or from a batch logic. Answers
 * that hold counts are read at once. Rows written later are polled with await. Every test tags its
 * rows with its own word, such as run1 or xls1, so rowsRun picks out only those rows from the
 * database all tests share.
 */
package com.telvalia;

import static com.telvalia.TestService.await;
import static com.telvalia.TestService.bean;
import static com.telvalia.TestService.query;
import static com.telvalia.TestService.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvalia.rs.BatchBusinessBase;
import com.telvalia.rs.mapper.WebException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The per-row logic testRow writes what it got to t_sms (f_phone 'testRow'); a row with fail set makes it fail. */
class BatchBusinessTest {

    /**
     * The job fields every body carries. The first test replaces the jobType with run1 and then
     * expects a t_job row whose name is the operator, run1 and 2.
     */
    private static final String JOB = "jobParam:{operator:'王五',jobType:'批量测试',f_operatorid:'op9'}";

    private final BatchBusinessBase business = bean(BatchBusinessBase.class);

    /**
     * Gives the t_sms contents written by testRow that contain tag, ordered by content. The tag
     * goes straight into the LIKE pattern, so the tests use plain words with no quote or wildcard.
     */
    private static JSONArray rowsRun(String tag) {
        return query("select f_content from t_sms where f_phone = 'testRow' and f_content like '%" + tag + "%' order by f_content");
    }

    @Test
    void batchRunRunsEachRowAndRecordsTheJob() throws Exception {
        // The answer is a JSON string. Its totalsum counts the con rows, which is 2 here, before
        // any row has run.
        JSONObject answer = new JSONObject((String) business.batchRunByResult("testRow",
                "{data:{batchParam:{con:[{tag:'run1',n:1},{tag:'run1',n:2}]}," + JOB.replace("批量测试", "run1") + "}}", null));
        assertEquals(2, answer.getInt("totalsum"));
        // The rows and the job record show up later, so both are polled. The job must have count 2
        // and some progress above zero.
        await(() -> rowsRun("run1").length() == 2
                && query("select id from t_job where job_name = '王五run12' and count = 2 and progress > 0").length() == 1);
    }

    @Test
    void batchRunBySqlWaitsForIdleTimeOrRunsNow() throws Exception {
        // One file and two plans in state idle1. The testHandPlans SQL picks them through
        // sqlParam.state.
        run("insert into t_userfiles (f_userfiles_id, f_meter_classify, f_meter_brand) values (7101, '机表', '数码')");
        run("insert into t_handplan (f_userfiles_id, f_hand_state, f_tablebase) values (7101, 'idle1', 11), (7101, 'idle1', 12)");
        String body = "{data:{" + JOB + ",sqlParam:{f_audit_person:'赵六',state:'idle1'}}}";
        // Without isNowRun the call only queues the work. The answer holds count 2 and the jobId,
        // two t_job_execute rows wait as '待执行', and no row has run yet.
        JSONObject queued = new JSONObject((String) business.batchRunByName("testRow", "testHandPlans", body, null));
        assertEquals(2, queued.getInt("count"));
        assertEquals(2, query("select id from t_job_execute where f_state = '待执行' and f_job_id = " + queued.getInt("jobId")).length());
        assertEquals(0, rowsRun("赵六").length());

        // The timer pass runs the queued rows. Afterwards no row waits and the job is '已执行'.
        business.quickTimerExecute();
        await(() -> rowsRun("赵六").length() == 2);
        assertEquals(0, query("select id from t_job_execute where f_state = '待执行'").length());
        assertEquals(1, query("select id from t_job where f_state = '已执行' and id = " + queued.getInt("jobId")).length());
        // A second pass with nothing queued answers "0".
        assertEquals("0", business.quickTimerExecute());

        // With isNowRun:true placed first in data, the rows run without the timer. Both plans run
        // again, so the matches for "f_tablebase":1 (from 11 and 12) grow from 2 to 4.
        business.batchRunByName("testRow", "testHandPlans", body.replace("data:{", "data:{isNowRun:true,"), null);
        await(() -> rowsRun("\"f_tablebase\":1").length() == 4);
    }

    @Test
    void batchRunNewRunsTheRowsOfTheBatchLogic() throws Exception {
        // Here the rows come through the testBatch logic and not straight from the body. Both new1
        // rows must reach testRow.
        business.batchRunByResultName("testRow", "testBatch", "{data:{" + JOB + ",batchParam:{rows:[{tag:'new1'},{tag:'new1'}]}}}", null);
        await(() -> rowsRun("new1").length() == 2);
    }

    @Test
    void batchRunAuditRunsThousandRowChunksThenTheMark() {
        // There is no await, so the chunk rows and the mark must already be written, in id order,
        // when the call returns.
        business.batchRunByResultNameAudit("testRow", "testAuditBatch", "{data:{batchParam:{}}}", null);
        JSONArray rows = query("select f_content from t_sms where f_phone = 'testRow' and f_content like '%t_handplan%' order by id");
        assertEquals(4, rows.length());
        for (int i = 0; i < 3; i++) {
            JSONObject chunk = new JSONObject(rows.getJSONObject(i).getString("f_content"));
            assertEquals("f_meter_state = '未抄表'", chunk.getString("condition"));
            // rows.toString() escapes the JSON that is nested in f_content, hence the backslashes.
            // For example, i = 2 looks for endNum 3000 anywhere in the four rows.
            assertTrue(rows.toString().contains("\\\"endNum\\\":" + (i + 1) * 1000));
        }
        assertEquals("audit", new JSONObject(rows.getJSONObject(3).getString("f_content")).getString("f_mark"));
    }

    @Test
    void excelImportsCountSuccessesAndErrors() {
        // Three rows, where the third fails in testRow. The uuid u1 is what the last check
        // removes.
        String body = "{data:{" + JOB + ",batchParam:{uuid:'u1',rows:[{tag:'xls1'},{tag:'xls1'},{fail:true}]}}}";
        // The three Excel import variants get the same body, and each must report 3 in total, 2
        // successes and 1 error.
        for (Object answer : new Object[]{business.batchRunByExcelImport("testRow", "testBatch", body, null),
                business.batchRunByExcelImportDefault("testRow", "testBatch", body, null),
                business.batchRunByExcelImportProgress("testRow", "testBatch", body, null)}) {
            JSONObject counts = new JSONObject((String) answer);
            assertEquals(3, counts.getInt("totalsum"));
            assertEquals(2, counts.getInt("successsum"));
            assertEquals(1, counts.getInt("errorsum"));
        }
        // Two successful rows for each of the three variants make 6.
        assertEquals(6, rowsRun("xls1").length());
        // With the uuid emptied the call throws, and the response entity is JSON with status 801.
        WebException noUuid = assertThrows(WebException.class,
                () -> business.batchRunByExcelImport("testRow", "testBatch", body.replace("u1", ""), null));
        assertEquals(801, new JSONObject((String) noUuid.getResponse().getEntity()).getInt("status"));
    }

    @Test
    void meterDownBatchRunsTheExecuteParamRows() throws Exception {
        // meterDownBatch takes logicName and executeParam at the top level, with no data wrapper.
        business.meterDownBatch(new JSONObject("{logicName:'testRow',executeParam:[{tag:'down1'},{tag:'down1'}]}"));
        await(() -> rowsRun("down1").length() == 2);
    }
}
