/*
 * Runs a scheduled job that asks the logic service to execute the balance SMS reminder logic for
 * networked meters, with a minimal payload; any exception is printed and swallowed, so the next
 * run still fires.
 */
package com.af.timingJob;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
@Lazy(value = false)
public class AutoSMSManage {

	static Logger log = Logger.getLogger(LogicService.class);

	@Autowired
	private LogicService logicService;

	/**
	 * Spring cron fields start with seconds, so this fires at 21:30 and 22:30 every day.
	 */
	@Scheduled(cron = "0 30 21,22 * * ? ")
	public void doJob() {
		log.debug("进入了物联网表余额自动通知执行定时任务");
		// The payload sent is {"data":"{}"}, where data holds a string, not a nested object.
		try {
			log.debug("自动短信定时器启动");
			//物联网表短信提醒
			logicService.xtSave("autoSendSMSManage",new JSONObject().put("data", new JSONObject().toString()).toString());
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	

}
