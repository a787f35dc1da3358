/*
 * Repeatedly fetches a batch of work items through one named logic call and processes each item
 * through another, using two threads that share one monitor. action() loads config.json and, only
 * when the boolean under jsonKey is true, starts a producer looping on PublicResource.increase()
 * and a consumer looping on decrease(). The producer refills the shared JSONArray only once it is
 * empty. The consumer fans the items out to a fixed pool, waits for them all, then empties the
 * array. The setters must run before action().
 */
package com.af.timingJob;

import com.telvalia.logic.LogicServer;
import com.telvalia.util.ResourceHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.transaction.Transactional;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class BatchBusinessAwaitHandPlanServer {
	static Logger log = Logger.getLogger(BatchBusinessAwaitHandPlanServer.class);
	private static final Integer processors = Runtime.getRuntime().availableProcessors();// 处理器数量
	/**
	 * Twice the processor count plus one, e.g. 4 processors give 9 threads; being static, the pool
	 * is shared by every instance of this class.
	 */
	private static final ExecutorService executorService = Executors
			.newFixedThreadPool(processors * 2 + 1);// 定长线程池

	/**
	 * Static, so any instance's action() replaces the config that the producer's wait condition
	 * reads.
	 */
	static JSONObject configJson;

	@Autowired
	private LogicServer logicServer;

	/**
	 * 获取待执行的任务
	 */
	private static final String THREAD_PRODUCE = "获取待执行的任务";
	/**
	 * 执行任务
	 */
	private static final String THREAD_CONSUME = "执行任务";

	private PublicResource resource = new PublicResource();

	private final List<Thread> threads = new ArrayList<>();

	public void setQueryLogicName(String queryLogicName) {
		this.queryLogicName = queryLogicName;
	}

	public void setBusinessLogicName(String businessLogicName) {
		this.businessLogicName = businessLogicName;
	}

	public void setJsonKey(String jsonKey) {
		this.jsonKey = jsonKey;
	}

	/** 获取业务逻辑名称 */
	private String queryLogicName;
	/** 执行业务逻辑名称 */
	private String businessLogicName;
	/** 配置文件中是否执行*/
	private String jsonKey;
	
	public void action() throws IOException {
		configJson = new JSONObject(ResourceHelper.getString("config.json"));
		if (configJson.optBoolean(jsonKey, false)) {
			//获取执行的任务数据
			threads.add(new Thread(new Task(THREAD_PRODUCE)));
			//根据任务数据执行业务
			threads.add(new Thread(new Task(THREAD_CONSUME)));
			threads.forEach(Thread::start);
		}
	}

	/** 容器关闭时停止任务线程和线程池 */
	@PreDestroy
	public void destroy() {
		threads.forEach(Thread::interrupt);
		executorService.shutdownNow();
	}

	class Task implements Runnable {
		private final String threadName;

		Task(String threadName) {
			this.threadName = threadName;
		}

		@Override
		public void run() {
			while (true) {
				try {
					if (THREAD_PRODUCE.equals(threadName)) {
						resource.increase();
					} else if (THREAD_CONSUME.equals(threadName)) {
						resource.decrease();
					}
				} catch (InterruptedException e) {
					// Interrupts sent by destroy() surface here from wait, sleep or await and end
					// the thread.
					return;
				} catch (Exception e) {
					e.printStackTrace();
					//获取数据出异常之后隔一小时之后再执行 
					try {
						// Any other failure, including a cast error on the fetched result, pauses
						// this thread for an hour before it retries.
						Thread.sleep(Duration.ofHours(1).toMillis());
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						return;
					}
				}
			}
		}
	}

	@Transactional
	public class PublicResource {
		// 公共任务
		private JSONArray job = new JSONArray();
		private final Object object = new Object();

		// 从第三方系统中获取任务，生产数据
		@Transactional
		public void increase() throws Exception {
			synchronized (object) {
				// The loop waits only while a previous batch is still unconsumed; with the flag
				// false it fetches again at once.
				while (!job.isEmpty() && configJson.optBoolean(jsonKey, false))
					object.wait();
				//获取任务 ,{data:{}}
				job = (JSONArray) logicServer.run(queryLogicName,
						"{data:{}}");
				if (job.length() == 0) {
					// An empty batch leaves job empty and pauses ten minutes while still holding
					// the monitor, so the consumer keeps waiting.
					Thread.sleep(Duration.ofMinutes(10).toMillis());
				}else {
					System.out.println("--" + Thread.currentThread().getName() + ":生产了一个任务.");
				}
				object.notifyAll();
			}
		}

		// 从队列中获取任务，根据任务类型进行业务处理，更新数据
		public void decrease() throws Exception {
			synchronized (object) {
				while (job.length() == 0) {
					object.wait();
				}
				// 计数器
				CountDownLatch countDownLatch = new CountDownLatch(job.length());
				// 迭代任务, 同时执行多笔交易
				job.forEach(jsonObject -> executorService.execute(() -> {
					try {
						JSONObject searchItem = (JSONObject) jsonObject;
						//执行业务
						logicServer.run(businessLogicName, searchItem);
					} catch (Exception e) {
						log.error("执行业务错误", e);
					}finally {
						// Counting down in finally lets await return even when items fail, e.g. 3
						// items with one error still reach zero.
						countDownLatch.countDown();
					}
				}));
				// 阻塞，等待所有线程执行完毕
				countDownLatch.await();
				// Emptying job is what lets the producer's wait loop exit after notifyAll.
				job = new JSONArray();
				System.out.println("--" + Thread.currentThread().getName() + ":消费了一个任务.");
				object.notifyAll();
			}
		}
	}
}
