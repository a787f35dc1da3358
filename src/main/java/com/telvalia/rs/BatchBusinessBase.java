/*
 * Exposes POST endpoints under business that take a JSON body, get a list of batch items, and run
 * each item through the batchjobtemplate logic via runLogic or runLeiSureLogic. The items come
 * from the body's con array, from a named SQL query through getSqlResult, or from a preparatory
 * logic run through logicService.xtSave. Progress goes to a job record: the first addJobBuniness
 * call creates it, and later calls update it using the returned jobId. Within a batch, the item
 * runs share a countData object holding total and errorCount. Every batch shares the static
 * four-thread executorService. Some paths run items one after another, some wait on a
 * CountDownLatch, and some return as soon as tasks are queued.
 */
package com.telvalia.rs;

import cn.hutool.core.util.NumberUtil;

import com.af.plugins.CommonTools;
import com.af.plugins.RestTools;
import com.af.plugins.timeoutReturn.TimeCache;
import com.telvalia.sql.SqlMapper;
import com.telvalia.util.Util;

import file.ReadFile;

import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("business")
@Component
public class BatchBusinessBase {

    private static final Logger LOGGER = Logger.getLogger(BatchBusinessBase.class);

    /**
     * Used only by getSqlResult, to run named SQL queries.
     */
    @Autowired
    private SqlService sqlService;

    /**
     * Runs named logic for every job-record write and every preparatory batch logic, and for every
     * item when auditing is off.
     */
    @Autowired
    private LogicService logicService;

    /**
     * Holds an Excel import's progress object under the request's uuid so a client can poll it;
     * only doBusinessExcel writes to it.
     */
    @Autowired
    private TimeCache timeCache;

    private static final Integer processors = Runtime.getRuntime().availableProcessors();

    /**
     * Static, so the same four threads serve every request and every batch.
     * Executors.newFixedThreadPool queues extra tasks without bound, so a large batch delays the
     * items of later batches until it drains. doBusiness, doBusinessAudit,
     * doBusinessExcelProgress, meterDownBatch and leisureExecute submit here.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4);

    public static void main(String[] args) {
        String str = "12";
        JSONObject param = new JSONObject(str);
        System.out.println(param);
        JSONObject jsonObject = param.getJSONObject("data");
        System.out.println("传过来的data数据:" + jsonObject);

        String inputcode = param.getString("inputcode");
        System.out.println("inputcode:" + inputcode);
        JSONObject address = jsonObject.getJSONObject("address");
        System.out.println("真正的address:" + address);
        JSONObject userinfo = jsonObject.getJSONObject("userinfo");
        System.out.println("真正的userinfo:" + userinfo);
    }


    /**
     * @param logicName //使用logic的名称
     * @param values    //前端传过来的json
     * @param request
     * @return
     */
    //POST形式的路径参数：business/batchRun/logicName
    @POST
    @Path("batchRun/{logicName}")
    public Object batchRunByResult(@PathParam("logicName") String logicName, String values,
                                   @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);
        // Expected body: {data:{batchParam:{con:[...]}, jobParam:{operator, jobType,
        // f_operatorid}}}. getJSONObject throws JSONException when either object is missing, and
        // nothing here catches it.
        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject batchParam = data.getJSONObject("batchParam");
        LOGGER.info(batchParam);
        JSONObject jobParam = data.getJSONObject("jobParam");

        // Items run on the shared pool through the seven-argument doBusiness, so the reply carries
        // totals taken before the items finish.
        return doBusinessBySqlResult(logicName, values, jobParam, batchParam, request);
    }

    //  定时执行批量任务
    @POST
    @Path("batchRun/quickTimerExecute")
    public Object quickTimerExecute() {
        // Stays "0" unless a job with code below 2000 was found and the status-update call below
        // ran; it is the endpoint's only output.
        String updateResult = "0";

        try {
            LOGGER.debug("BatchJobTimer定时执行批量任务立即执行");
            // 获取需要执行的预存
            String executeData = logicService.xtSave("getExecuteParam", "{data:{}}");
            // 执行参数存在的话就执行该参数，否则啥也不干
            if (executeData != null) {
                // The getExecuteParam reply is expected to carry code, jobId, logicName and
                // executeParam at top level; leisureExecute reads the last three.
                JSONObject jsonObject = new JSONObject(executeData);
                int code = jsonObject.getInt("code");
                // 当执行code小于2000，则执行该任务
                if (code < 2000) {
                    // 获取任务id
                    int jobId = jsonObject.getInt("jobId");
                    // leisureExecute queues the items on the pool and returns before they finish.
                    // It also removes executeParam from jsonObject, so the calls below see the job
                    // without its item list.
                    Object o = leisureExecute(jsonObject);
                    // 更新任务状态为已经执行
                    if (o != "0") {
                        // Calling the same logic again, now with the jobId, records the job as
                        // executed; its reply replaces the "0" response.
                        updateResult = logicService.xtSave("getExecuteParam", "{data:{jobId:" + jobId + "}}");
                        LOGGER.debug("执行完毕" + updateResult);
                    }
                    // Runs for each job with code below 2000, after the status update, and
                    // receives jsonObject already stripped of executeParam.
                    logicService.xtSave("testLogicJob", jsonObject.toString());
                }
            } else {
                LOGGER.debug("没有可执行的任务数据" + updateResult);
            }
        } catch (Exception e) {
            // Any failure, including a missing code or jobId, is printed here and the method still
            // returns updateResult.
            e.printStackTrace();
        }
        return updateResult;
    }

    @POST
    @Path("batchRun/{logicName}/{sqlName}")
    public Object batchRunByName(@PathParam("logicName") String logicName, @PathParam("sqlName") String sqlName,
                                 String values, @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);

        // Expected body: {data:{jobParam:{...}, sqlParam:{...}, isNowRun?}}.
        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject jobParam = data.getJSONObject("jobParam");
        // sqlParam is required on both branches; the idle-time branch also reads f_audit_person
        // from it.
        JSONObject sqlParam = data.getJSONObject("sqlParam");
        Object result = null;
        // When isNowRun is true, the SQL rows run at once on the pool, with the whole request body
        // as job content. Otherwise the rows are registered so the batchJobTimer logic can run
        // them later.
        if (data.optBoolean("isNowRun", false)) {
            // sqlParam goes over as a string because the seven-argument overload hands it to
            // getSqlResult, which parses it again.
            return doBusiness(logicName, params, jobParam, null, sqlName, String.valueOf(sqlParam), request);
        } else {
            result = doBusinessBySqlName(logicName, jobParam, sqlName, sqlParam, request);
        }
        return result;
    }

    // 直接执行.rs业务
    @POST
    @Path("batchRunNew/{logicName}/{batchName}")
    public Object batchRunByResultName(@PathParam("logicName") String logicName,
                                       @PathParam("batchName") String batchName, String values,
                                       @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);

        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject jobParam = data.getJSONObject("jobParam");
        JSONObject batchParam = data.getJSONObject("batchParam");
        // Replacing data with batchParam lets the batchName logic read batchParam's fields
        // directly under data. jobParam was read first, so it survives the replacement.
        params.put("data", batchParam);
        // The batchName logic's reply must contain a top-level con array of items.
        return doBusinessByLogicName(logicName, jobParam, batchName, params, request);
    }


    // 直接执行.rs业务
    @POST
    @Path("batchRunAudit/{logicName}/{batchName}")
    public Object batchRunByResultNameAudit(@PathParam("logicName") String logicName,
                                            @PathParam("batchName") String batchName, String values,
                                            @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);

        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject batchParam = data.getJSONObject("batchParam");
        // Same reshaping as batchRunByResultName. No jobParam is read, because the audit path
        // writes no job record.
        params.put("data", batchParam);
        // The batchName logic must return total, condition, f_mark and tableName at top level for
        // doBusinessAudit.
        return doBusinessByLogicNameAudit(logicName, batchName, params);
    }


    // 直接执行.rs业务
    @POST
    @Path("batchRunExcel/{logicName}/{batchName}")
    public Object batchRunByExcelImport(@PathParam("logicName") String logicName,
                                        @PathParam("batchName") String batchName, String values,
                                        @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);

        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject jobParam = data.getJSONObject("jobParam");
        JSONObject batchParam = data.getJSONObject("batchParam");
        params.put("data", batchParam);
        Util util =new Util();
        // The uuid is the timeCache key under which doBusinessExcel publishes progress. An empty
        // uuid is reported with status 801 through util.error, and if that call returns, the
        // endpoint returns null.
        if(batchParam.getString("uuid") != null && !"".equals(batchParam.getString("uuid"))){
            return doBusinessByExcel(logicName, jobParam, batchName, params, request);
        }else{
            util.error(new JSONObject("{status:801,msg:\"无法获取uuid,请联系管理员\"}"));
        }

        return null;
    }

    // 直接执行.rs业务
    @POST
    @Path("batchRunExcelDefault/{logicName}/{batchName}")
    public Object batchRunByExcelImportDefault(@PathParam("logicName") String logicName,
                                               @PathParam("batchName") String batchName, String values,
                                               @Context HttpServletRequest request) {
        LOGGER.debug("传来的数据:" + values);

        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject jobParam = data.getJSONObject("jobParam");
        JSONObject batchParam = data.getJSONObject("batchParam");
        params.put("data", batchParam);
        // Runs the items one by one on the request thread and replies only after the last one.
        return doBusinessByExcelDefault(logicName, jobParam, batchName, params, request);
    }


    @POST
    @Path("batchRunExcelProgress/{logicName}/{batchName}")
    public Object batchRunByExcelImportProgress(@PathParam("logicName") String logicName,
                                                @PathParam("batchName") String batchName, String values,
                                                @Context HttpServletRequest request) {
        JSONObject params = new JSONObject(values);

        JSONObject data = params.getJSONObject("data");
        JSONObject jobParam = data.getJSONObject("jobParam");
        JSONObject batchParam = data.getJSONObject("batchParam");
        params.put("data", batchParam);

        // Runs the items on the pool but waits for all of them, so the reply holds final counts.
        // The batchName logic must also return totalsum.
        return doBusinessByExcelProgress(logicName, jobParam, batchName, params, request);
    }



    /**
     * 取出batchParam中con的数据集合，然后执行doBusiness方法
     *
     * @param logicName
     * @param values
     * @param jobParam
     * @param batchParam
     * @param request
     * @return
     */
    private Object doBusinessBySqlResult(String logicName, String values, JSONObject jobParam, JSONObject batchParam,
                                         HttpServletRequest request) {
        // batchParam also serves as the job content stored with the job record, con array
        // included.
        JSONArray sqlResult = batchParam.getJSONArray("con");

        return doBusiness(logicName, batchParam, jobParam, sqlResult, null, null, request);
    }

    private Object doBusinessBySqlName(String logicName, JSONObject jobParam, String sqlName, JSONObject sqlParams,
                                       HttpServletRequest request) {

        // Overload resolution picks the six-argument doBusiness, the idle-time path, because
        // sqlParams is still a JSONObject here.
        return doBusiness(logicName, jobParam, null, sqlName, sqlParams, request);
    }

    /**
     * 直接调用.rs的批量方法
     *
     * @param logicName   批量方法名称：批量业务的logicName
     * @param jobParam    参数对象
     * @param batchParams 调用.rs方法传入的参数
     * @param request
     * @return
     */
    private Object doBusinessByLogicName(String logicName, JSONObject jobParam, String batchName,
                                         JSONObject batchParams, HttpServletRequest request) {
        // This is the fallback when the logic call throws. It has no top-level con, so
        // getJSONArray below throws JSONException and the request fails instead of returning "0".
        String result = "{\"data\":{}}";
        try {
            result = logicService.xtSave(batchName, batchParams.toString());
        } catch (Exception e) {
            LOGGER.error(e);
        }
        // The logic's whole reply becomes batchParam and is stored as job content; its con array
        // supplies the items.
        JSONObject batchParam = new JSONObject(result);
        JSONArray logicResult = batchParam.getJSONArray("con");

        return doBusiness(logicName, batchParam, jobParam, logicResult, null, null, request);
    }


    private Object doBusinessByLogicNameAudit(String logicName, String batchName,
                                         JSONObject batchParams) {
        // Same fallback as doBusinessByLogicName; with it, doBusinessAudit throws JSONException on
        // the missing total.
        String result = "{\"data\":{}}";
        try {
            result = logicService.xtSave(batchName, batchParams.toString());
        } catch (Exception e) {
            LOGGER.error(e);
        }
        JSONObject batchParam = new JSONObject(result);
        // The reply goes straight to doBusinessAudit, which blocks this request until every chunk
        // and the final step have run.
        return  doBusinessAudit(logicName,  batchParam);

    }



    /**
     * 立即执行：逐条执行批量业务，并按进度更新任务信息
     *
     * @param batchParam
     * @param jobParam
     * @param sqlResult
     * @param sqlName
     * @param sqlParams
     * @param request
     * @return
     */
    private Object doBusinessSingleProgress(String logicName, JSONObject batchParam, JSONObject jobParam,
                                            JSONArray sqlResult, String sqlName, String sqlParams, HttpServletRequest request) {
        // jobData is the job record sent to addJobBuniness; endData wraps it as {data: jobData}
        // for each write.
        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}
        String operator = jobParam.getString("operator");
        String jobType = jobParam.getString("jobType");
        jobData.put("operator", operator);
        jobData.put("jobType", jobType + "【立即执行】");
        // 返回客户端
        JSONObject jsonObject = new JSONObject();
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        JSONArray resultArray;
        // A non-null sqlName takes precedence and sqlResult is then ignored. sqlParams must then
        // be a JSON object string that getSqlResult can parse.
        if (sqlName != null) {
            resultArray = getSqlResult(sqlName, sqlParams);
        } else {
            resultArray = sqlResult;
        }

        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            jobData.put("id", 0);
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            jobData.put("content", batchParam);
            // Starting at 1 with getAndIncrement makes the first item report progress 1 and the
            // last report total.
            AtomicInteger ai = new AtomicInteger(1);
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                // The first write carries id 0, and the returned jobId is kept in jobData so later
                // writes update the same record. If this write fails, id stays 0.
                String result = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(result);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }
            for (Object o : resultArray) {
                try {
                    System.out.println(o);
                    // batchParam is reused, with con and logicName overwritten for each item; this
                    // works because the items run one after another on this thread.
                    batchParam.put("con", o);
                    batchParam.put("logicName", logicName);

                    // runLogic catches its own failures and counts them in countData, so the loop
                    // goes on after a failed item.
                    runLogic("batchjobtemplate", batchParam, request, countData);
                    int progress = ai.getAndIncrement();
                    LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                            + ", 当前：" + progress + "=======");

                    jobData.put("progress", progress);

                    // Intermediate writes happen only when progress is exactly one or two thirds
                    // of total. Total 9 writes at 3, 6 and 9, while total 10 writes only at 10,
                    // because neither 10 nor 20 is divisible by 3.
                    if (countData.getInt("total") == progress
                            || countData.getInt("total") == progress * 3
                            || countData.getInt("total") * 2 == progress * 3) {
                        endData.put("data", jobData);
                        String result = logicService.xtSave("addJobBuniness", endData.toString());
                        JSONObject inresults = new JSONObject(result);
                        int getId = inresults.getInt("jobId");
                        // A jobId of 0 in the reply keeps the id already held.
                        if (getId != 0) {
                            jobData.put("id", getId);
                        }
                        LOGGER.info("更新jobData:" + jobData.toString());
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                }

            }

            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");

            // These counts are final because every item has already run on this thread.
            jsonObject.put("totalsum", countData.getInt("total"));
            jsonObject.put("errorsum", countData.getInt("errorCount"));
            jsonObject.put("successnum", countData.getInt("total") - countData.getInt("errorCount"));

            return jsonObject.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            // "0" means nothing to run, including a SQL lookup that returned null.
            return "0";
        }
    }


    /**
     * 解析excel导入方法
     *
     * @param logicName
     * @param jobParam
     * @param batchName
     * @param batchParams 前台参数
     * @param request
     * @return
     */

    private Object doBusinessByExcel(String logicName, JSONObject jobParam, String batchName,
                                     JSONObject batchParams, HttpServletRequest request) {
        // Same fallback pattern as doBusinessByLogicName: if the logic throws, the missing con
        // makes getJSONArray throw.
        String result = "{\"data\":{}}";
        try {
            result = logicService.xtSave(batchName, batchParams.toString());
        } catch (Exception e) {
            LOGGER.error(e);
        }
        JSONObject batchParam = new JSONObject(result);//这里解析的这个字段里面的data的数据给到batchParam这个json里面了的

        // The logic reply must hold a con array of rows; the whole reply is also stored as job
        // content.
        JSONArray logicResult = batchParam.getJSONArray("con");//获取excel批量集合数据

        // batchParams' data is the request's original batchParam, which carries the uuid used as
        // the progress cache key.
        return doBusinessExcel(logicName, batchParam, jobParam, logicResult, null, batchParams.getJSONObject("data"), request);
    }

    private Object doBusinessByExcelDefault(String logicName, JSONObject jobParam, String batchName,
                                            JSONObject batchParams, HttpServletRequest request) {
        String result = "{\"data\":{}}";
        try {
            result = logicService.xtSave(batchName, batchParams.toString());
        } catch (Exception e) {
            LOGGER.error(e);
        }
        JSONObject batchParam = new JSONObject(result);//这里解析的这个字段里面的data的数据给到batchParam这个json里面了的

        JSONArray logicResult = batchParam.getJSONArray("con");//获取excel批量集合数据
        // getInt throws JSONException if the logic reply lacks totalsum; the value is only echoed
        // back as totalCount.
        int totalcount = batchParam.getInt("totalsum");

        // sqlName is passed as null, so the rows always come from logicResult.
        return doBusinessExcelDefault(logicName, batchParam, jobParam, logicResult, totalcount, null, batchParams.getJSONObject("data"), request);
    }

    // 导入加进度条
    private Object doBusinessByExcelProgress(String logicName, JSONObject jobParam, String batchName,
                                             JSONObject batchParams, HttpServletRequest request) {
        String result = "{\"data\":{}}";
        try {
            result = logicService.xtSave(batchName, batchParams.toString());
        } catch (Exception e) {
            LOGGER.error(e);
        }
        JSONObject batchParam = new JSONObject(result);//这里解析的这个字段里面的data的数据给到batchParam这个json里面了的

        JSONArray logicResult = batchParam.getJSONArray("con");//获取excel批量集合数据
        // Same totalsum requirement as the default import; here too the value is only echoed back
        // as totalCount.
        int totalcount = batchParam.getInt("totalsum");

        // Passing null sqlName makes doBusinessExcelProgress use logicResult as its rows.
        return doBusinessExcelProgress(logicName, batchParam, jobParam, logicResult, totalcount, null, batchParams.getJSONObject("data"), request);
    }

    /**
     * 闲时执行：组装批量参数并登记任务，交给batchJobTimer执行
     *
     * @param logicName
     * @param jobParam
     * @param sqlResult
     * @param sqlName
     * @param sqlParams
     * @param request
     * @return
     */
    private Object doBusiness(String logicName, JSONObject jobParam, JSONArray sqlResult, String sqlName,
                              JSONObject sqlParams, HttpServletRequest request) {
        // Idle-time path: apart from the SQL query, this method only registers a job and hands the
        // reduced rows to the batchJobTimer logic. No item runs here.
        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();

        String operator = jobParam.getString("operator");
        String jobType = jobParam.getString("jobType");
        jobData.put("operator", operator);
        // The suffix marks the job as idle-time work for night hours; the actual scheduling is
        // left to the batchJobTimer logic.
        jobData.put("jobType", jobType + "【闲时执行,将在夜间0-5点执行】");
        JSONArray resultArray;
        // sqlParams is used for the query and again for f_audit_person, so it must be non-null
        // whatever sqlName is.
        if (sqlName != null) {
            resultArray = getSqlResult(sqlName, sqlParams.toString());
        } else {
            resultArray = sqlResult;
        }

        String auditPerson = sqlParams.getString("f_audit_person");
        JSONArray paramArray = new JSONArray();
        if (resultArray != null && resultArray.length() > 0) {
            // Each SQL row is cut down to the five fields the later run needs, and the row's id
            // becomes f_hand_id. JSONObject.get throws JSONException when a column is absent,
            // which aborts the whole request.
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jsonObject = resultArray.getJSONObject(i);
                JSONObject newParam = new JSONObject();
                newParam.put("f_audit_person", auditPerson);
                newParam.put("f_hand_id", jsonObject.get("id"));
                newParam.put("f_tablebase", jsonObject.get("f_tablebase"));
                newParam.put("f_meter_classify", jsonObject.get("f_meter_classify"));
                newParam.put("f_meter_brand", jsonObject.get("f_meter_brand"));
                paramArray.put(newParam);
            }
        }

        int jobId = 0;
        String result = "";
        // 返回前端
        if (paramArray != null && paramArray.length() > 0) {
            // The reduced rows, not the SQL rows, are stored as job content, with progress 0
            // because nothing has run yet.
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            jobData.put("progress", 0);
            jobData.put("id", 0);
            jobData.put("content", paramArray);
            try {
                endData.put("data", jobData);
                result = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(result);
                // If registration fails, jobId stays 0 and is still passed on as f_job_id.
                jobId = results.getInt("jobId");
            } catch (Exception e) {
                LOGGER.error(e);
            }
            try {
                JSONObject batchParam = new JSONObject();
                batchParam.put("con", paramArray);
                batchParam.put("f_job_id", jobId);
                batchParam.put("logicName", logicName);
                endData.put("data", batchParam);
                // batchJobTimer receives {data:{con, f_job_id, logicName}} and its reply is
                // returned as is. If it throws, the addJobBuniness reply is returned instead, or
                // an empty string when both calls failed.
                result = logicService.xtSave("batchJobTimer", endData.toString());
            } catch (Exception e) {
                LOGGER.error(e);
            }
            return result;
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }

    /**
     * 立即执行：在线程池中逐条执行批量业务，并按进度更新任务信息
     *
     * @param logicName
     * @param batchParam
     * @param jobParam
     * @param sqlResult
     * @param sqlName
     * @param sqlParams
     * @param request
     * @return
     */
    private Object doBusiness(String logicName, JSONObject batchParam, JSONObject jobParam, JSONArray sqlResult,
                              String sqlName, String sqlParams, HttpServletRequest request) {
        // Immediate path: registers a job record, queues one pool task per item and returns
        // without waiting for them.
        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}
        String operator = jobParam.getString("operator");
        String jobType = jobParam.getString("jobType");
        jobData.put("operator", operator);
        jobData.put("jobType", jobType + "【立即执行】");
        // 返回客户端
        JSONObject jsonObject = new JSONObject();
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        JSONArray resultArray;
        if (sqlName != null) {
            resultArray = getSqlResult(sqlName, sqlParams);
        } else {
            resultArray = sqlResult;
        }

        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            jobData.put("id", 0);
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            // batchParam is only stored as job content here; each item gets its own exeParam
            // below.
            jobData.put("content", batchParam);
            AtomicInteger ai = new AtomicInteger(1);
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                String result = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(result);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }
            // Each item becomes one pool task. Each task needs its own exeParam because the tasks
            // run at the same time and would overwrite a shared object.
            resultArray.forEach(item -> {
                executorService.execute(() -> {
                    try {
                        JSONObject exeParam = new JSONObject();
                        exeParam.put("con", item);
                        exeParam.put("logicName", logicName);

                        runLogic("batchjobtemplate", exeParam, request, countData);
                        // Locking jobData serialises the progress counter, the jobData and endData
                        // changes and the job-record write across the pool threads, so writes
                        // reach addJobBuniness in progress order.
                        synchronized (jobData) {
                            int progress = ai.getAndIncrement();
                            LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                                    + ", 当前：" + progress + "=======");
                            jobData.put("progress", progress);
                            // Writes at the first item, the last, and every max(1, total/100)-th
                            // item. Total 1000 writes at 1, 10, 20, …, 1000, which is 101 writes.
                            // Total 50 gives a step of 1, so every item writes.
                            if (progress == 1 || progress == countData.getInt("total")
                                    || progress % Math.max(1, countData.getInt("total") / 100) == 0) {
                                endData.put("data", jobData);
                                String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                                JSONObject inresults = new JSONObject(jobResult);
                                int getId = inresults.getInt("jobId");
                                if (getId != 0) {
                                    jobData.put("id", getId);
                                }
                                LOGGER.info("更新jobData:" + jobData.toString());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                });
            });
            // 任务已提交到线程池,直接返回当前统计结果
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");
            // At this point the tasks are only queued. errorsum holds just the failures recorded
            // before this line, and successnum is total minus that number; the job record shows
            // the real progress.
            jsonObject.put("totalsum", countData.getInt("total"));
            jsonObject.put("errorsum", countData.getInt("errorCount"));
            jsonObject.put("successnum", countData.getInt("total") - countData.getInt("errorCount"));
            return jsonObject.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }


    /**
     * Splits an audit over a table into 1000-row chunks that run in parallel on the pool, then
     * runs one final step once all chunks are done.
     */
    private Object doBusinessAudit(String logicName, JSONObject batchParam) {
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        // batchParam must carry total, condition, f_mark and tableName; getInt and getString throw
        // JSONException otherwise.
        int total = batchParam.getInt("total");
        String cond = batchParam.getString("condition");
        String f_mark = batchParam.getString("f_mark");
        String tableName = batchParam.getString("tableName");
        // f_mark is held out of batchParam until every chunk has finished, so only the final run
        // below sees it.
        batchParam.remove("f_mark");
        // Number of 1000-row chunks, rounded up. For total 2500, 2500 % 1000 = 500 > 0, so the
        // result is 2 + 1 = 3.
        int size = total % 1000 > 0 ? total / 1000 + 1 : total / 1000;
        if (total > 0) {
            JSONObject countData = new JSONObject();
            countData.put("index", 1);
            countData.put("errorCount", 0);
            countData.put("total", total);
            // Builds the chunk end markers 1000, 2000, … up to size × 1000. For total 2500 they
            // are 1000, 2000 and 3000, the last one past total.
            AtomicInteger ai = new AtomicInteger(1000);
            JSONArray resultArray = new JSONArray();
            for (int i = 0; i < size; i++) {
                resultArray.put(ai.getAndAdd(1000));
            }
            batchParam.put("logicName", logicName);
            CountDownLatch latch = new CountDownLatch(size);
            resultArray.forEach(item -> {
                executorService.execute(() -> {
                    try {
                        JSONObject exeParam = new JSONObject();
                        exeParam.put("tableName", tableName);
                        exeParam.put("logicName", logicName);
                        exeParam.put("condition", cond);
                        // Each task only tells the template which table, condition and chunk end
                        // to use; no request is passed.
                        exeParam.put("endNum", item);

                        // All chunk tasks share countData; runLogic increments errorCount under
                        // its lock when a chunk call throws.
                        runLogic("batchjobtemplate", exeParam, null, countData);
                    } catch (Exception e) {
                        LOGGER.error(e);
                    } finally {
                        latch.countDown();
                    }
                });
            });
            try {
                // Waits for every chunk, failed or not, because each task counts down in finally.
                latch.await();
                batchParam.put("f_mark", f_mark);
                // The final run uses batchParam with f_mark restored and logicName added. It is
                // skipped if the wait is interrupted.
                runLogic("batchjobtemplate", batchParam, null, countData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            JSONObject jsonObject = new JSONObject();
            // total is the row count, while errors count failed calls. So one failed chunk out of
            // 3 for 2500 rows reports errorsum 1 and successnum 2499.
            jsonObject.put("totalsum", countData.getInt("total"));
            jsonObject.put("errorsum", countData.getInt("errorCount"));
            jsonObject.put("successnum", countData.getInt("total") - countData.getInt("errorCount"));
            return jsonObject.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }


    /**
     * EXCEL批量导入方法
     *
     * @param logicName
     * @param batchParam    批量流程logic返回的参数
     * @param jobParam      任务参数，每个任务都有的
     * @param sqlResult     批量数据的汇总
     * @param sqlName
     * @param batchParams   传过来的 批量数据 + 任务参数
     * @param request
     * @return
     */
    private Object doBusinessExcelProgress(String logicName, JSONObject batchParam, JSONObject jobParam,
                                           JSONArray sqlResult, int totalCount, String sqlName, JSONObject batchParams, HttpServletRequest request) {

        // Reply template; the counts are overwritten once every row has run.
        JSONObject result = new JSONObject();
        result.put("totalsum", 0);
        result.put("successsum", 0);
        result.put("errorsum", 0);
        result.put("code", 200);
        result.put("msg", "导入完成");

        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}
        String operator = jobParam.getString("operator");
        String jobType = jobParam.getString("jobType");
        jobData.put("operator", operator);
        jobData.put("jobType", jobType + "【立即执行】");
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        JSONArray resultArray;
        // Both callers pass null for sqlName; a non-null value yields no rows and the "0" reply.
        if (sqlName != null) {
            resultArray = null;
        } else {
            resultArray = sqlResult;
        }
        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            jobData.put("id", 0);
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            // Job content here is only the logic name, not the row data.
            jobData.put("content", logicName);
            AtomicInteger ai = new AtomicInteger(1);
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(jobResult);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }

            // One count per row; each task counts down in finally, so the wait ends even when rows
            // fail.
            CountDownLatch latch = new CountDownLatch(resultArray.length());
            resultArray.forEach(item -> {
                executorService.execute(() -> {
                    try {
                        JSONObject exeParam = new JSONObject();
                        exeParam.put("con", item);
                        exeParam.put("logicName", logicName);

                        runLogic("batchjobtemplate", exeParam, request, countData);
                        // Same serialisation of progress and job-record writes as in the
                        // seven-argument doBusiness.
                        synchronized (jobData) {
                            int progress = ai.getAndIncrement();
                            LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                                    + ", 当前：" + progress + "=======");
                            jobData.put("progress", progress);
                            // Same rule: writes at item 1, at the last item, and every max(1,
                            // total/100)-th item.
                            if (progress == 1 || progress == countData.getInt("total")
                                    || progress % Math.max(1, countData.getInt("total") / 100) == 0) {
                                endData.put("data", jobData);
                                String progressResult = logicService.xtSave("addJobBuniness", endData.toString());
                                JSONObject inresults = new JSONObject(progressResult);
                                int getId = inresults.getInt("jobId");
                                if (getId != 0) {
                                    jobData.put("id", getId);
                                }
                                LOGGER.info("更新jobData:" + jobData.toString());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error(e);
                    } finally {
                        latch.countDown();
                    }
                });
            });
            try {
                // Blocks the request thread until every row has run; meanwhile the rows compete
                // with other batches for the four shared threads.
                latch.await();
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");

            // totalCount echoes the logic's totalsum, while totalsum is the number of rows
            // actually run.
            result.put("totalCount", totalCount);
            result.put("totalsum", countData.getInt("total"));
            result.put("errorsum", countData.getInt("errorCount"));
            result.put("successsum", countData.getInt("total") - countData.getInt("errorCount"));
            result.put("msg", "导入完成");
            return result.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }


    /**
     * EXCEL批量导入方法
     *
     * @param logicName
     * @param batchParam    批量流程logic返回的参数，逐条执行时传给batchjobtemplate
     * @param jobParam      任务参数，每个任务都有的
     * @param sqlResult     批量数据的汇总
     * @param sqlName
     * @param batchParams   传过来的 批量数据 + 任务参数
     * @param request
     * @return
     */
    private Object doBusinessExcelDefault(String logicName, JSONObject batchParam, JSONObject jobParam,
                                          JSONArray sqlResult, int totalCount, String sqlName, JSONObject batchParams, HttpServletRequest request) {

        JSONObject result = new JSONObject();
        // speed is the percentage of rows processed so far; it stays below 100 until the loop
        // ends.
        result.put("speed", 0);
        result.put("totalsum", 0);
        result.put("successsum", 0);
        result.put("errorsum", 0);
        result.put("code", 200);
        result.put("msg", "导入完成");


        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}
        String operator = jobParam.getString("operator");
        String jobType = jobParam.getString("jobType");
        jobData.put("operator", operator);
        jobData.put("jobType", jobType + "【立即执行】");
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        JSONArray resultArray;
        if (sqlName != null) {
            resultArray = null;
        } else {
            resultArray = sqlResult;
        }
        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            jobData.put("id", 0);
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            // batchParam is stored as job content here and then reused as the per-row argument,
            // with con and logicName overwritten for each row.
            jobData.put("content", batchParam);
            AtomicInteger ai = new AtomicInteger(1);
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                LOGGER.info("*************2");
                String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(jobResult);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }
            // Rows run one by one on the request thread, so reusing batchParam across rows causes
            // no overlap.
            for (Object o : resultArray) {
                try {
                    batchParam.put("con", o);
                    batchParam.put("logicName", logicName);
                    runLogic("batchjobtemplate", batchParam, request, countData);
                    int progress = ai.getAndIncrement();
                    // Computes progress/total at ten decimals, then scales it to a whole
                    // percentage. With 4 rows, row 1 gives 0.25 and 25, and row 4 gives 100, which
                    // the check below caps at 99.
                    BigDecimal ratio = NumberUtil.div((Number) progress, countData.getInt("total"), 10);
                    BigDecimal speed = CommonTools.mul(ratio, 100, 0);

                    result.put("speed", speed);
                    // Capping at 99 keeps 100 for the state after the loop.
                    if (result.getBigDecimal("speed").compareTo(new BigDecimal(100)) == 0 || result.getBigDecimal("speed").compareTo(new BigDecimal(100)) > 0) {
                        result.put("speed", 99);
                    }
                    LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                            + ", 当前：" + progress + "=======");
                    jobData.put("progress", progress);
                    // Job-record write at item 1, at the last item, and every max(1, total/100)-th
                    // item; total 300 gives a step of 3.
                    if (progress == 1 || progress == countData.getInt("total")
                            || progress % Math.max(1, countData.getInt("total") / 100) == 0) {
                        endData.put("data", jobData);
                        String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                        JSONObject inresults = new JSONObject(jobResult);
                        int getId = inresults.getInt("jobId");
                        if (getId != 0) {
                            jobData.put("id", getId);
                        }
                        LOGGER.info("更新jobData:" + jobData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LOGGER.error(e);
                }

            }
            // 已经执行完成,将返回参数直接返回
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");

            // Only after every row has run is speed set to 100, alongside the final counts.
            result.put("speed", 100);
            result.put("totalCount", totalCount);
            result.put("totalsum", countData.getInt("total"));
            result.put("errorsum", countData.getInt("errorCount"));
            result.put("successsum", countData.getInt("total") - countData.getInt("errorCount"));
            result.put("msg", "导入完成");
            return result.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }

    /**
     * EXCEL批量导入方法
     *
     * @param logicName
     * @param batchParam    批量流程logic返回的参数，逐条执行时传给batchjobtemplate
     * @param jobParam      任务参数，每个任务都有的
     * @param sqlResult     批量数据的汇总
     * @param sqlName
     * @param batchParams   传过来的 批量数据 + 任务参数
     * @param request
     * @return
     */
    private Object doBusinessExcel(String logicName, JSONObject batchParam, JSONObject jobParam, JSONArray sqlResult,
                                   String sqlName, JSONObject batchParams, HttpServletRequest request) {
        // util.error reports cache failures with status 605.
        Util util = new Util();

        JSONObject result = new JSONObject();
        result.put("speed", 0);
        result.put("totalsum", 0);
        result.put("successsum", 0);
        result.put("errorsum", 0);
        result.put("code", 200);
        result.put("msg", "导入完成");
        try {
            // Publishes the zero-progress object under the request uuid before any row runs; a
            // cache failure here is reported through util.error.
            timeCache.setCahce(batchParams.getString("uuid"), result);//存入缓存
        } catch (Exception e) {
            util.error(new JSONObject("{status:605,msg:\"导入失败,请联系管理员，redis未连接！\"}"));
        }


        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}
        String operator = jobParam.getString("operator");//获取jobparam参数的每个值
        String jobType = jobParam.getString("jobType");//获取jobparam参数的每个值
        jobData.put("operator", operator);//将jobparam参数的各个值put进jobdata里面
        jobData.put("jobType", jobType + "【立即执行】");//将jobparam参数的jobType的值拼上【立即执行】，再put进jobData里面
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        JSONArray resultArray;
        if (sqlName != null) {
            resultArray = null;
        } else {
            resultArray = sqlResult;
        }

        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());//集合的大小 总共的批量数据
            countData.put("index", 1);
            countData.put("errorCount", 0);
            jobData.put("id", 0);
            jobData.put("job_name", operator + jobType + resultArray.length());
            jobData.put("count", resultArray.length());
            jobData.put("operator_id", jobParam.get("f_operatorid"));
            jobData.put("content", batchParam);  //将批量logic返回的参数存入jobdata
            AtomicInteger ai = new AtomicInteger(1); //进度条的初始化值
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                LOGGER.info("*************2");
                String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(jobResult);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }
            // Rows run one by one on the request thread, each reusing batchParam as its argument.
            for (Object o : resultArray) {
                try {
                    System.out.println(o);
                    batchParam.put("con", o);//当前这一条批量数据
                    batchParam.put("logicName", logicName);//指定要执行的批量业务logic
                    runLogic("batchjobtemplate", batchParam, request, countData);//通过batchjobtemplate执行这一条数据
                    int progress = ai.getAndIncrement();//进度条的值增加
                    // Progress over total as a whole percentage; with 4 rows, the second row gives
                    // 50. The result object is written to the cache after every row, so a poll by
                    // uuid sees it.
                    BigDecimal speed = CommonTools.mul(CommonTools.div(progress, countData.getInt("total")), 100, 0);
                    result.put("speed", speed);
                    if (result.getBigDecimal("speed").compareTo(new BigDecimal(100)) == 0 || result.getBigDecimal("speed").compareTo(new BigDecimal(100)) > 0) {
                        result.put("speed", 99);
                    }
                    // A cache failure here is caught by the row's catch below, which also skips
                    // that row's job-record progress update.
                    timeCache.setCahce(batchParams.getString("uuid"), result);
                    LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                            + ", 当前：" + progress + "=======");
                    jobData.put("progress", progress);
                    // The job record is written only at exactly one third, two thirds and the end;
                    // total 6 writes at 2, 4 and 6.
                    if (countData.getInt("total") == progress
                            || countData.getInt("total") == progress * 3
                            || countData.getInt("total") * 2 == progress * 3) {
                        endData.put("data", jobData);
                        String jobResult = logicService.xtSave("addJobBuniness", endData.toString());
                        JSONObject inresults = new JSONObject(jobResult);
                        int getId = inresults.getInt("jobId");
                        if (getId != 0) {
                            jobData.put("id", getId);
                        }
                        LOGGER.info("更新jobData:" + jobData.toString());
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                }

            }
            // 已经执行完成,将返回参数直接返回
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");

            // The final state, with speed 100 and the final counts, is cached once more so a poll
            // after completion sees it.
            result.put("speed", 100);
            result.put("totalsum", countData.getInt("total"));
            result.put("errorsum", countData.getInt("errorCount"));
            result.put("successsum", countData.getInt("total") - countData.getInt("errorCount"));
            result.put("msg", "导入完成");
            try {
                timeCache.setCahce(batchParams.getString("uuid"), result);
            } catch (Exception e) {
                util.error(new JSONObject("{status:605,msg:\"导入失败,请联系管理员，redis未连接！\"}"));
            }
            return result.toString();
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }

    /**
     * Returns null, which callers treat as no data, when no SQL is mapped under sqlName or when
     * the query or parsing fails.
     */
    private JSONArray getSqlResult(String sqlName, String sqlData) {
        if (SqlMapper.getSql(sqlName) == null) {
            LOGGER.info("未找到名为【" + sqlName + "】的SQL映射文件");
            return null;
        }
        try {
            JSONObject params = new JSONObject();
            // sqlData must be a JSON object string; it is wrapped as {data: ...}, the shape
            // txExecute receives.
            JSONObject conditionParam = new JSONObject(sqlData);
            params.put("data", conditionParam);
            LOGGER.info("sql组装data:" + params.toString());
            // The reply is parsed as a JSON array of rows, using the fixed numeric arguments
            // shown.
            return new JSONArray(sqlService.txExecute(sqlName, 1, 9999999, params.toString()));
        } catch (Exception e) {
            LOGGER.error("出现异常：", e);
            return null;
        }
    }

    /**
     * Runs one logic call for one batch item and returns its reply, or "0" when the call throws.
     */
    private String runLogic(String logicName, JSONObject data, HttpServletRequest request, JSONObject countData) {
        ReadFile readFile = new ReadFile();
        // The config file is read on every call, so a batch of n items reads it n times. A read
        // failure or a missing audit key is not caught here and reaches the caller.
        JSONObject conf = readFile.Read(readFile.GetResourceURL("/applicationConfig/auditConfig.json"));
        LOGGER.info("获取配置信息：" + conf.toString());
        LOGGER.info("获取配置信息：" + conf.getBoolean("audit"));
        // When audit is true, the item goes to the external service at auditUri + "/rs/logic/" +
        // logicName; otherwise the logic runs locally through logicService.
        if (conf.getBoolean("audit")) {
            LOGGER.info("当前走的是调用audit服务");
            try {
                return RestTools.post(
                        conf.get("auditUri") + "/rs/logic/" + logicName,
                        data.toString()
                );
            } catch (Exception e) {
                // Pool threads share countData, so the read-increment-write of errorCount is done
                // under its lock. Only thrown exceptions count as errors, not error content inside
                // a reply.
                synchronized (countData) {
                    int errorCount = countData.getInt("errorCount") + 1;
                    countData.put("errorCount", errorCount);
                }
            }
        } else {
            try {
                return logicService.xtSave(logicName, data.toString());
            } catch (Exception e) {
                synchronized (countData) {
                    int errorCount = countData.getInt("errorCount") + 1;
                    countData.put("errorCount", errorCount);
                }
            }
        }
        LOGGER.debug("logic执行结束");
        // Reached only after a failed call, since both success paths return earlier.
        return "0";
    }

    /**
     * Same routing and error counting as runLogic, but without the logging and with the reply
     * discarded; meterDownBatch and leisureExecute use it.
     */
    public void runLeiSureLogic(String logicName, JSONObject data, JSONObject countData) {
        ReadFile readFile = new ReadFile();
        JSONObject conf = readFile.Read(readFile.GetResourceURL("/applicationConfig/auditConfig.json"));

        if (conf.getBoolean("audit")) {
            try {
                RestTools.post(
                        conf.get("auditUri") + "/rs/logic/" + logicName,
                        data.toString()
                );
            } catch (Exception e) {
                synchronized (countData) {
                    int errorCount = countData.getInt("errorCount") + 1;
                    countData.put("errorCount", errorCount);
                }
            }
        } else {
            try {
                logicService.xtSave(logicName, data.toString());
            } catch (Exception e) {
                synchronized (countData) {
                    int errorCount = countData.getInt("errorCount") + 1;
                    countData.put("errorCount", errorCount);
                }
            }
        }

    }

    //定时器启动审核的方法
    public void meterDownBatchAudit(String logicName, JSONObject batchParam) {
        // Runs on the caller's thread until all chunks and the final run are done.
        doBusinessAudit(logicName, batchParam);
    }

    /**
     * Runs each executeParam item through the template on the pool and returns without waiting; no
     * job record is written.
     */
    public void meterDownBatch(JSONObject batchParam) {
        String logicName = batchParam.getString("logicName");
        JSONArray resultArray = batchParam.getJSONArray("executeParam");
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        // Removes executeParam from the caller's object before the items run.
        batchParam.remove("executeParam");
        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);

            AtomicInteger ai = new AtomicInteger(1);

            // One pool task per item; failures only raise countData's errorCount.
            resultArray.forEach(item -> {
                executorService.execute(() -> {
                    try {
                        JSONObject exeParam = new JSONObject();
                        exeParam.put("logicName", logicName);
                        exeParam.put("con", item);
                        runLeiSureLogic("batchjobtemplate", exeParam, countData);
                        // ai is incremented after each run finishes, so the logged counter follows
                        // completion order, not item order.
                        LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                                + ", 当前：" + ai.getAndIncrement() + "=======");
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                });
            });
            // 任务已提交到线程池
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
        }
    }

    /**
     * @param batchParam {
     *                   executeParam: [
     *                   {},
     *                   {}
     *                   ]
     *                   }
     */
    public Object leisureExecute(JSONObject batchParam) {
        // quickTimerExecute calls this for a stored idle-time job: it updates the existing job
        // record, queues each stored item on the pool and returns at once.
        JSONObject jobData = new JSONObject();
        JSONObject endData = new JSONObject();// {data:{}}

        // Requires logicName, jobId and executeParam; getString, getInt and getJSONArray throw
        // JSONException when any is missing.
        String logicName = batchParam.getString("logicName");
        int jobId = batchParam.getInt("jobId");

        JSONArray resultArray = batchParam.getJSONArray("executeParam");
        LOGGER.info("======开始执行批量[" + logicName + "]业务流程======");
        // Removing executeParam changes the caller's object; quickTimerExecute later passes that
        // object on without the list.
        batchParam.remove("executeParam");
        if (resultArray != null && resultArray.length() > 0) {
            JSONObject countData = new JSONObject();
            countData.put("total", resultArray.length());
            jobData.put("count", resultArray.length());
            countData.put("index", 1);
            countData.put("errorCount", 0);
            // The existing jobId is reused, so the first write updates that record instead of
            // creating one; operator and job type are not sent.
            jobData.put("id", jobId);
            AtomicInteger ai = new AtomicInteger(1);
            jobData.put("progress", 1);
            try {
                endData.put("data", jobData);
                String result = logicService.xtSave("addJobBuniness", endData.toString());
                JSONObject results = new JSONObject(result);
                int id = results.getInt("jobId");
                jobData.put("id", id);
            } catch (Exception e) {
                LOGGER.error(e);
            }
            //在集合对象中取出报文对象
            JSONArray paramArray = new JSONArray();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject jsonObject = resultArray.getJSONObject(i);
                // Each row stores its item as a JSON string in f_execute_content. All rows are
                // parsed before any task is queued, so one malformed row stops the whole batch.
                JSONObject executeContent = new JSONObject(jsonObject.getString("f_execute_content"));
                paramArray.put(executeContent);
            }
            LOGGER.info("组织数据:" + paramArray);
            paramArray.forEach(item -> {
                executorService.execute(() -> {
                    try {
                        JSONObject exeParam = new JSONObject();
                        exeParam.put("con", item);
                        exeParam.put("logicName", logicName);

                        runLeiSureLogic("batchjobtemplate", exeParam, countData);
                        // Locking jobData keeps the counter, jobData and endData consistent across
                        // pool threads and orders the job-record writes.
                        synchronized (jobData) {
                            int progress = ai.getAndIncrement();
                            LOGGER.info("======业务流程[" + logicName + "]批量执行中：总数：" + countData.getInt("total")
                                    + ", 当前：" + progress + "=======");
                            jobData.put("progress", progress);
                            // Writes only at exactly one third, two thirds and the end; total 9
                            // writes at 3, 6 and 9.
                            if (countData.getInt("total") == progress
                                    || countData.getInt("total") == progress * 3
                                    || countData.getInt("total") * 2 == progress * 3) {
                                endData.put("data", jobData);
                                String result = logicService.xtSave("addJobBuniness", endData.toString());
                                JSONObject inresults = new JSONObject(result);
                                int getId = inresults.getInt("jobId");
                                if (getId != 0) {
                                    jobData.put("id", getId);
                                }
                                LOGGER.info("更新jobData:" + jobData.toString());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error(e);
                    }
                });
            });
            // 任务已提交到线程池,直接返回当前统计结果
            LOGGER.info("======业务流程[" + logicName + "]批量执行结束，错误数：" + countData.getInt("errorCount") + "=======");
            // Tasks may still be running here, so the figure subtracts only the failures recorded
            // so far.
            return "" + (countData.getInt("total") - countData.getInt("errorCount"));
        } else {
            LOGGER.info("======业务流程[" + logicName + "]批量执行未执行：没有需要轮询的数据");
            return "0";
        }
    }

}
