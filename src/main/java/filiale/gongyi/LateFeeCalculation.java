/*
 * Computes late fees for unpaid gas-bill records and writes the results into each record's JSON
 * object, returning the same array it was given. calculate derives a deadline for each record and
 * passes each overdue record to one of two helpers. calculateSingle is used when the first
 * record's user type is 民用, and industryCalculate is used otherwise. Both helpers write the same
 * result fields, so callers read residential and non-residential results the same way. Any failure
 * is logged and rethrown as a 500 WebException.
 */
package filiale.gongyi;

import com.af.plugins.CommonTools;
import com.af.plugins.DateTools;
import com.telvalia.logic.LogicServer;
import com.telvalia.rs.mapper.WebException;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

import util.SaleDateUtil;

public class LateFeeCalculation {

    /**
     * 计算欠缴记录的滞纳金
     * @param data
     * @param logicServer
     * @return
     */
    public static JSONArray calculate(JSONArray data,LogicServer logicServer){
        try{
            // The first record is handled apart because it is the only one whose f_balance is used
            // as a prepaid balance, and its f_user_type picks the branch for every record; an
            // empty array throws here and ends as the 500 error.
            JSONObject data0=data.getJSONObject(0);
            String f_input_date0=data0.getString("f_input_date");
            // Residential deadlines come from f_input_date and the others from f_hand_date, both
            // via DateTools.nextMonth with step "1"; a record is changed only when
            // compareDate(nowDate, deadline) is true.
            String endDate=DateTools.nextMonth(f_input_date0, "1");
            String f_hand_date0=data0.getString("f_hand_date");
            String noCivilEndDate=DateTools.nextMonth(f_hand_date0, "1");

            String nowDate=DateTools.getNow2();

            String f_user_type=data0.getString("f_user_type");
            if("民用".equals(f_user_type)){
                if(DateTools.compareDate(nowDate, endDate)){//超过应缴费日期
                    calculateSingle(data0,data0.getBigDecimal("f_balance"));
                }
            }else{
                if(DateTools.compareDate(nowDate, noCivilEndDate)){//超过应缴费日期
                    industryCalculate(data0,noCivilEndDate);
                }
            }

            for(int i=1;i<data.length();i++){
                JSONObject jsonObject=data.getJSONObject(i);
                f_input_date0=jsonObject.getString("f_input_date");
                endDate=DateTools.nextMonth(f_input_date0, "1");
                f_hand_date0=jsonObject.getString("f_hand_date");
                noCivilEndDate=DateTools.nextMonth(f_hand_date0, "1");
                if("民用".equals(f_user_type)){
                    if(DateTools.compareDate(nowDate, endDate)){//超过应缴费日期
                        // Later records get a zero balance, so their overdue start is exactly
                        // f_last_input_date, with no prepaid days added.
                        calculateSingle(jsonObject,new BigDecimal("0"));
                    }
                }else{
                    if(DateTools.compareDate(nowDate, noCivilEndDate)){//超过应缴费日期
                        industryCalculate(jsonObject,noCivilEndDate);
                    }
                }
            }
            return data;
        }catch (Exception e){
            logicServer.debug("计算滞纳金报错: ",e);
            throw new WebException(500,"计算滞纳金报错: " + e.getMessage());
        }
    }

    /**
     * 计算滞纳金金额
     * @return
     */
    private static JSONObject calculateSingle(JSONObject json,BigDecimal f_balance) throws Exception {
        // Spreads the bill over the reading period to get a daily amount and moves the overdue
        // start forward by the days the balance covers. It then charges each overdue day
        // separately. Example: f_oughtfee 60 over 30 days gives averageMoney 2.00, and a balance
        // of 10 covers day2 = 5 days.
        String f_input_date=json.getString("f_input_date");
        String f_last_input_date=json.getString("f_last_input_date");
        String nowDate=DateTools.getNow2();
        int day1=Integer.parseInt(SaleDateUtil.getDays(f_input_date,f_last_input_date));
        // A zero or negative period is clamped to 1 so the division below has a non-zero divisor.
        day1=day1<=0?1:day1;
        String averageMoney=String.valueOf(CommonTools.div(json.getBigDecimal("f_oughtfee"),day1,2));//平均每天的用气额
        int day2=CommonTools.div(f_balance,averageMoney,0).intValue();
        //实际欠费开始日期：应抄表日期+预付费气量剩余天数
        String overdueStartDate=DateTools.getDelayDate(f_last_input_date, "DAY",String.valueOf(day2));
        int day3=Integer.parseInt(SaleDateUtil.getDays(f_input_date,overdueStartDate));
        // A negative span returns the record without any late-fee fields; a zero span still
        // charges one day.
        if(day3<0){
            return json;
        }
        day3=day3==0?1:day3;
        String zhinajinbilv=String.valueOf(json.getDouble("zhinajinbilv"));
        JSONArray overdueDetail=new JSONArray();
        BigDecimal overdue=new BigDecimal("0");
        for(int i=0;i<day3;i++) {
            JSONObject row=new JSONObject();
            String date=DateTools.getDelayDate(overdueStartDate, "DAY", String.valueOf(i));
            row.put("date",date);
            String day=SaleDateUtil.getDays(nowDate,date);//日期与开始时间的天数
            row.put("day",day);
            // Each row's fee is rate × daily amount × that date's day count to now, rounded
            // half-up to cents; rate 0.003, 2.00 a day and 10 days give 0.06.
            BigDecimal money=new BigDecimal(zhinajinbilv).multiply(new BigDecimal(averageMoney)).multiply(new BigDecimal(day)).setScale(2,BigDecimal.ROUND_HALF_UP);
            row.put("money",money);
            String formula=averageMoney+"*"+zhinajinbilv+"*"+day;
            row.put("formula",formula);
            overdueDetail.put(row);
            overdue=CommonTools.add(overdue,money);
        }
        json.put("day1",day1);
        json.put("day2",day2);
        json.put("averageMoney",averageMoney);
        json.put("overdue",CommonTools.add(overdue,json.get("f_latefee_ought")));//单条欠缴记录的滞纳金额+应缴滞纳金
        json.put("f_overdue",overdue);
        json.put("overdueDetail",overdueDetail);
        json.put("overduedays",overdueDetail.getJSONObject(0).getString("day"));//取第一天的滞纳金计算过程去获取滞纳天数
        return json;
    }

    /**
     * 计算滞纳金金额-行业用户
     * @return
     */
    private static JSONObject industryCalculate(JSONObject json,String endDate) throws Exception {
        // Charges the whole f_oughtfee rather than a daily share, in a single detail row.
        // averageMoney is stored but not used in the fee, and day2 stays 0. Example: rate 0.003,
        // fee 100 and 5 days give 1.50.
        String f_input_date=json.getString("f_input_date");
        String f_last_input_date=json.getString("f_last_input_date");
        BigDecimal f_oughtfee=json.getBigDecimal("f_oughtfee");
        String nowDate=DateTools.getNow2();
        int day1=Integer.parseInt(SaleDateUtil.getDays(f_input_date,f_last_input_date));
        day1=day1<=0?1:day1;
        String averageMoney=String.valueOf(CommonTools.div(f_oughtfee,day1,2));//平均每天的用气额
        String zhinajinbilv;
        int day2=0;
        //欠费开始日期即应缴费截止日期
        String overdueStartDate=endDate;
        // The +1 counts the deadline day itself; a result of 0 is raised to 1 below.
        int day3=Integer.parseInt(SaleDateUtil.getDays(nowDate,endDate))+1;
        if(day3<0){
            return json;
        }
        day3=day3==0?1:day3;
        zhinajinbilv=String.valueOf(json.getDouble("zhinajinbilv"));
        JSONArray overdueDetail=new JSONArray();
        BigDecimal overdue=new BigDecimal("0");
        JSONObject row=new JSONObject();
        row.put("date",overdueStartDate);
        String day=String.valueOf(day3);
        row.put("day",day);
        BigDecimal money=new BigDecimal(zhinajinbilv).multiply(f_oughtfee).multiply(new BigDecimal(day)).setScale(2,BigDecimal.ROUND_HALF_UP);
        row.put("money",money);
        String formula=f_oughtfee+"*"+zhinajinbilv+"*"+day;
        row.put("formula",formula);
        overdueDetail.put(row);
        overdue=CommonTools.add(overdue,money);

        json.put("day1",day1);
        json.put("day2",day2);
        json.put("averageMoney",averageMoney);
        json.put("overdue",CommonTools.add(overdue,json.get("f_latefee_ought")));//单条欠缴记录的滞纳金额+应缴滞纳金
        json.put("f_overdue",overdue);
        json.put("overdueDetail",overdueDetail);
        json.put("overduedays",overdueDetail.getJSONObject(0).getString("day"));//取第一天的滞纳金计算过程去获取滞纳天数
        return json;
    }
}
