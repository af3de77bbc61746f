package com.allerio.sdk.business;

import com.allerio.sdk.domain.MessageEntity;

import java.util.concurrent.ThreadPoolExecutor;

public abstract class MessageHandler {
	private ThreadPoolExecutor threadPoolExecutor;

	/***
	 * 创建不带线程池的消息处理类
	 */
	@Deprecated
	public MessageHandler() {
		this.threadPoolExecutor = null;
	}

	/***
	 * 创建带功能线程池的消息处理类
	 * 
	 * @param threadPoolExecutor
	 *            线程池
	 */
	public MessageHandler(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}

	/**
	 * executeMessageTask dereferences the pool directly, so check this first when the deprecated
	 * no-pool constructor was used.
	 */
	public final boolean enableThreadPool() {
		return threadPoolExecutor != null;
	}

	/**
	 * 执行消息任务
	 * 
	 * @param runnable
	 */
	public final void executeMessageTask(Runnable runnable) {
		// Throws NullPointerException if this handler was built without a thread pool.
		threadPoolExecutor.execute(runnable);
	};

	/***
	 * 监听消息
	 * 
	 * @param entity
	 *            消息实体
	 * @throws Throwable 需要捕获异常
	 */
	public abstract void onMessage(MessageEntity entity) throws Throwable;

	/***
	 * 监听异常
	 * 
	 * @param throwable
	 *            异常类
	 * @param messageModel
	 *            当前消息
	 */
	public abstract void onException(Throwable throwable, MessageEntity messageModel);
}
