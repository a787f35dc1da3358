var job = data.data;
var row = job.id == 0 ? {job_name: job.job_name, operator: job.operator, operator_id: job.operator_id, jobtype: job.jobType,
    count: job.count, content: JSON.stringify(job.content), progress: job.progress} : {id: job.id, progress: job.progress};
return {jobId: entity.partialSave('t_job', new (Java.type('org.json.JSONObject'))(JSON.stringify(row)))};
