/*
 * Collects ack receipts passed to sendACK in an unbounded queue and posts them to the server's
 * batchReceiveAck address. A single background thread drains the queue into batches whose size
 * adapts to how many receipts the last round found. Each batch goes to a bounded pool that posts
 * it in chunks of ackBatchSendSize as a JSON array. init must run after the properties are loaded,
 * since the URL, sizes and timeouts all come from PropertiesValue.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ClientAckManage {
	private static String SENDACK;	//发送回执地址
	private static LinkedBlockingQueue<AckReceipt> ackQueue = new LinkedBlockingQueue<AckReceipt>();
	private static ThreadPoolExecutor executor;
	
	private static Thread ackThread  = null;
	
	private static Logger logger = Logger.getLogger(ClientAckManage.class);
	
	protected static void init(){
		SENDACK = PropertiesValue.serverIp + "/allerioServer/batchReceiveAck";
		// The thread and pool are created only when null, so repeated init calls reuse them.
		if(ackThread == null){
			ackThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int size  = Integer.parseInt(PropertiesValue.ackBatchInitialSize);
					while (!Thread.currentThread().isInterrupted()){
						try {
							List<AckReceipt> list = new ArrayList<AckReceipt>();
							long s = System.currentTimeMillis();
							// Each of the size polls waits up to ackPollDelayTime ms and empty
							// polls are skipped, so a batch can be shorter than size; with size
							// 100 and a 10 ms delay an idle round lasts about a second.
							for(int i = 0; i < size; i++){
								AckReceipt ackReceipt = ackQueue.poll(Integer.parseInt(PropertiesValue.ackPollDelayTime), TimeUnit.MILLISECONDS);
								if(ackReceipt != null) list.add(ackReceipt);
							}
							long e = System.currentTimeMillis();
							if(list.size() != 0) {
								logger.debug("queue.pollTime=" + (e - s) + "===》" + list.size() + "===》queue.size=" + ackQueue.size());
								commitTask(list);
							}
							//动态调整每批拉取的回执数量
							if(list.size() < Integer.parseInt(PropertiesValue.ackBatchMinSize)){
								size = Integer.parseInt(PropertiesValue.ackBatchMinSize);
							}else{
								if((list.size() + Integer.parseInt(PropertiesValue.ackBatchIncreaseSize)) < Integer.parseInt(PropertiesValue.ackBatchMaxSize)){
									size = list.size() + Integer.parseInt(PropertiesValue.ackBatchIncreaseSize);
									logger.debug("size===》" + size);
								}else{
									size = Integer.parseInt(PropertiesValue.ackBatchMaxSize);
								}
							}
						}catch (InterruptedException e){
							e.printStackTrace();
							// Restoring the interrupt flag ends the while loop.
							Thread.currentThread().interrupt();
						}
					}
				}
			});
		}
		
		// The pool queue is bounded; once every thread is busy and the queue is full, the polling
		// thread posts the batch itself.
		if(executor == null){
			executor = new ThreadPoolExecutor(Integer.parseInt(PropertiesValue.ackCorePoolSize), Integer.parseInt(PropertiesValue.ackMaxPoolSize), 0L, 
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(Integer.parseInt(PropertiesValue.ackPoolQueueSize)),
					new ThreadPoolExecutor.CallerRunsPolicy());
		}
		
		if(!ackThread.isAlive()) ackThread.start();
	}

	private static void commitTask(final List<AckReceipt> list){
		// The polling thread builds a new list each round, so this task is the only user of the
		// list it is given.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				long s = System.currentTimeMillis();
				// With 250 receipts and a send size of 100, the chunks are [0,100), [100,200) and
				// [200,250), each a subList view of the batch.
				for(int i = 0; i < list.size(); i+=Integer.parseInt(PropertiesValue.ackBatchSendSize)){
					int toIndex;
					if((i + Integer.parseInt(PropertiesValue.ackBatchSendSize)) > list.size()){
						toIndex = list.size();
					}else {
						toIndex = i + Integer.parseInt(PropertiesValue.ackBatchSendSize);
					}
					List<AckReceipt> sendList = list.subList(i, toIndex);
					try {
						sendACKBatch(sendList);
					}catch (SDKException e){
						e.printStackTrace();
						logger.info("ack回执发送失败--" + sendList.size());
					}
				}
				long e = System.currentTimeMillis();
				logger.debug("send.time" + (e - s) + "===》" + list.size() + "===》线程数：" + executor.getPoolSize() + "，等待数：" + executor.getQueue().size());

			}
		};
		executor.execute(task);
	}

	/**
	 * 发送回执接口,内部维护了一个队列和线程池,尽可能的提升发送效率
	 * @param ackReceipt 回执实体
	 */
	public static void sendACK(AckReceipt ackReceipt){
		try {
			// The queue is unbounded, so put does not wait for space; if interrupted, the flag is
			// restored and the receipt is not queued.
			ackQueue.put(ackReceipt);
		}catch (InterruptedException e){
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

	}
	
	private static void sendACKT(AckReceipt ackReceipt) throws SDKException {
		String params = JSON.toJSONString(ackReceipt);
		ClientHttpManage.sendPost(SENDACK, params);
	}
	
	/**
	 * Sends a JSON array, while sendACKT sends a single receipt as a JSON object to the same
	 * address.
	 */
	private static void sendACKBatch(List<AckReceipt> list) throws SDKException {
		String params = JSON.toJSONString(list);
		ClientHttpManage.sendPost(SENDACK, params);
	}
}
