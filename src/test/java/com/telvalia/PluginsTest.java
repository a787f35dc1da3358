/*
 * Checks code that sits outside the batch service. This covers the late-fee logic run through
 * LogicServer, the card codes of ShuMaMeter, reading an xlsx file with ExcelReadUtil, and small
 * string and JSON helpers. Each date is worked out from TODAY, so the expected overdue figures
 * stay the same whatever day the tests run.
 */
package com.telvalia;

import static com.telvalia.TestService.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.telvalia.logic.LogicServer;
import com.telvalia.rs.mapper.WebException;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pay.ShuMaMeter;
import util.ExcelReadUtil;
import util.JSONUtil;
import util.StringUtil;
import util.UserFilesUtil;

class PluginsTest {

    /**
     * Read once, so every date in a run has the same base even if the run crosses midnight.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /** An arrears record read 40 days ago, 30 days after the last reading, through a logic that calls the plugin. */
    private static JSONObject lateFee(String userType, LocalDate input, boolean complete) throws Exception {
        // The bill is f_oughtfee 300 with balance 100 and daily rate 0.001. The previous reading
        // is 30 days before input.
        JSONObject record = new JSONObject().put("f_user_type", userType).put("f_input_date", input.toString())
                .put("f_last_input_date", input.minusDays(30).toString()).put("f_oughtfee", 300).put("f_balance", 100)
                .put("zhinajinbilv", 0.001).put("f_latefee_ought", 0);
        // Without f_hand_date the logic raises an error, which the second test expects as
        // WebException.
        if (complete) {
            record.put("f_hand_date", input.toString());
        }
        JSONObject params = new JSONObject().put("rows", new JSONArray().put(record));
        // testLateFee answers an array. Its first element is the record with the computed fields
        // added.
        return ((JSONArray) bean(LogicServer.class).run("testLateFee", params)).getJSONObject(0);
    }

    @Test
    void lateFeeIsCalculatedForOverdueRecords() throws Exception {
        // A civil record read 40 days ago, so the previous reading was 70 days ago. The expected
        // detail starts 60 days back, which is 10 days after that reading and matches day2, with
        // 20 entries totalling 10.10.
        JSONObject civil = lateFee("民用", TODAY.minusDays(40), true);
        assertEquals("10.00", civil.getString("averageMoney"));
        assertEquals(10, civil.getInt("day2"));
        assertEquals(20, civil.getJSONArray("overdueDetail").length());
        JSONObject first = civil.getJSONArray("overdueDetail").getJSONObject(0);
        assertEquals(TODAY.minusDays(60).toString(), first.getString("date"));
        assertEquals("60", civil.getString("overduedays"));
        assertEquals(0, civil.getBigDecimal("overdue").compareTo(new BigDecimal("10.10")));

        // For a non-civil record there is a single detail entry, dated one month after the
        // reading. The fee is 0.3 a day, which is 300 times 0.001.
        JSONObject industry = lateFee("非民用", TODAY.minusDays(40), true);
        LocalDate due = TODAY.minusDays(40).plusMonths(1);
        // The +1 counts both the due day and today. For example, with a 30-day month the due date
        // is 10 days back, days is 11 and f_overdue is 3.3.
        long days = ChronoUnit.DAYS.between(due, TODAY) + 1;
        JSONArray detail = industry.getJSONArray("overdueDetail");
        assertEquals(1, detail.length());
        assertEquals(due.toString(), detail.getJSONObject(0).getString("date"));
        assertEquals(0, industry.getBigDecimal("f_overdue").compareTo(new BigDecimal("0.3").multiply(BigDecimal.valueOf(days))));
    }

    @Test
    void lateFeeIsNoneBeforeTheDueDateAndAnErrorOnAMissingField() throws Exception {
        // A record read today is not yet due, so no overdue field is added.
        assertFalse(lateFee("民用", TODAY, true).has("overdue"));
        assertThrows(WebException.class, () -> lateFee("民用", TODAY.minusDays(40), false));
    }

    /**
     * Builds the card JSON that ShuMaMeter reads. cardStatus selects the kind of code that
     * writeNewCard gives.
     */
    private static JSONObject card(String cardId, int amount, int times, int status) {
        return new JSONObject().put("cardId", cardId).put("gasAmount", amount).put("times", times).put("cardStatus", status);
    }

    @Test
    void shuMaMeterCodes() {
        ShuMaMeter meter = new ShuMaMeter();
        // A sale on a valid card gives reCode 0000 and an 8-digit payCode. Changing the card id,
        // the amount or the times alone must each change that code.
        JSONObject sale = meter.writeGasCard(card("130563", 44, 30, 1));
        assertEquals("0000", sale.getString("reCode"));
        assertTrue(sale.getString("payCode").matches("\\d{8}"));
        for (JSONObject other : List.of(card("130564", 44, 30, 1), card("130563", 45, 30, 1), card("130563", 44, 31, 1))) {
            assertNotEquals(sale.getString("payCode"), meter.writeGasCard(other).getString("payCode"));
        }
        // Status 0 gives an 8-digit unlock code. Status 2 gives three '|'-separated parts, and
        // status 3 with times 4 gives four.
        assertTrue(meter.writeNewCard(card("130563", 44, 30, 0)).getString("unlock").matches("\\d{8}"));
        JSONObject setting = meter.writeNewCard(card("130563", 44, 30, 2));
        assertEquals("0000", setting.getString("reCode"));
        assertEquals(3, setting.getString("unlock").split("\\|").length);
        assertEquals(4, meter.writeNewCard(card("130563", 44, 4, 3)).getString("unlock").split("\\|").length);
        // A card id that holds a letter, or one only three digits long, is rejected with 9999.
        assertEquals("9999", meter.writeGasCard(card("13A563", 44, 30, 1)).getString("reCode"));
        assertEquals("9999", meter.writeNewCard(card("123", 44, 30, 0)).getString("reCode"));
    }

    @Test
    void excelReadUtilReadsTheRowsOfAnXlsx(@TempDir File folder) {
        String path = new File(folder, "users.xlsx").getPath();
        // Writes one header row and two data rows to a sheet.
        EasyExcel.write(path).head(List.of(List.of("编号"), List.of("姓名"))).sheet("用户")
                .doWrite(List.of(List.of("U1", "张三"), List.of("U2", "李四")));
        // read leaves out the header and keys each cell by its column index written as text.
        assertEquals("[{\"0\":\"U1\",\"1\":\"张三\"},{\"0\":\"U2\",\"1\":\"李四\"}]", new ExcelReadUtil().read(path).toString());
        // A .txt path, which was never written, also ends in WebException.
        assertThrows(WebException.class, () -> new ExcelReadUtil().read(new File(folder, "users.txt").getPath()));
    }

    @Test
    void utils() {
        assertEquals("[\"a\",\"b\",\"c\"]", StringUtil.StringSplit2Array("a,b,c", ",").toString());
        // Strings come back in single quotes with inner quotes doubled. Both Java null and
        // JSONObject.NULL give the bare word null.
        assertEquals("'O''Brien'", StringUtil.getRowSqlText("O'Brien"));
        assertEquals("null", StringUtil.getRowSqlText(null));
        assertEquals("null", StringUtil.getRowSqlText(JSONObject.NULL));
        assertEquals("[{\"a\":1},{\"b\":2}]", new JSONUtil().addJson("[{a:1}]", "{b:2}").toString());
        // Pads on the left to length 5. Text that is already longer comes back unchanged.
        assertEquals("00012", UserFilesUtil.fillString("12", "0", 5));
        assertEquals("123456", UserFilesUtil.fillString("123456", "0", 5));
        // Keys whose value is numeric 0 are dropped, while the text '1' is kept. The rest are
        // joined with "&&" in no fixed order, hence the set comparison.
        String params = filiale.tongchuan.JSONUtil.meterParams(new JSONObject("{a:1,b:0,c:'1'}"));
        assertEquals(Set.of("a", "c"), Set.copyOf(Arrays.asList(params.split("&&"))));
        // When no key is left, the answer is '无'.
        assertEquals("无", filiale.tongchuan.JSONUtil.meterParams(new JSONObject("{b:0}")));
    }
}
