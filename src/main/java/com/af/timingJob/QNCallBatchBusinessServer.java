/*
 * Sets up and starts two batch-business servers while the bean is initialised. Each server gets a
 * business logic name, a JSON key and a query logic name, and then its action() is called. Errors
 * are logged and swallowed, so bean creation still succeeds.
 */
package com.af.timingJob;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class QNCallBatchBusinessServer {

	@Autowired
	private BatchBusinessAwaitServer batchBusinessAwaitServer;

	@Autowired
	private BatchBusinessAwaitHandPlanServer batchBusinessAwaitHandPlanServer;
	
	private Logger logger = Logger.getLogger(QNCallBatchBusinessServer.class);

	@PostConstruct
	public void qnQueryInvoiceBusinessMethod() {
		// Runs once at bean initialisation, not on a schedule; all three settings are applied
		// before action() is called, so they are already set when it runs.
		try {
			//启动
			batchBusinessAwaitServer.setBusinessLogicName("qnModifyInvoice");
			batchBusinessAwaitServer.setJsonKey("action");
			batchBusinessAwaitServer.setQueryLogicName("qnQueryInvoice");
			batchBusinessAwaitServer.action();
		} catch (Exception e) {
			logger.error("执行业务错误", e);
			e.printStackTrace();
		}
	}

	/**
	 * 调用接口根据手持配置更新手持组计划
	 */
	@PostConstruct
	public void updateHandPlanByPhoneHand() {
		// Uses the hand-plan server with key "initiate"; because each method catches its own
		// exceptions, a failure in one does not stop the other from running.
		try {
			//启动
			batchBusinessAwaitHandPlanServer.setBusinessLogicName("UpdateHandplanByPhoneHandOneUser");
			batchBusinessAwaitHandPlanServer.setJsonKey("initiate");
			batchBusinessAwaitHandPlanServer.setQueryLogicName("updateHandTotalData");
			batchBusinessAwaitHandPlanServer.action();
		} catch (Exception e) {
			logger.error("执行业务错误", e);
			e.printStackTrace();
		}
	}

}
