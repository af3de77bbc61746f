/*
 * Exercises every call of the client library in sequence against the message server named in
 * SDKConfig.properties and prints each result. Queue calls go through the connection from connect,
 * compose calls name the queue manager each time, and request-reply calls rely on a responder
 * thread that answers with the request's id. A topic listener with its own one-thread executor
 * then receives a put, SimpleMqTool repeats the put, get and request-reply calls with explicit
 * host, port and channel, and main ends with disconnect and System.exit.
 */
package example;

import com.allerio.sdk.business.AllerioServiceTool;
import com.allerio.sdk.business.MessageHandler;
import com.allerio.sdk.business.SimpleMqTool;
import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.domain.xml.MessageHeader;
import com.allerio.sdk.domain.xml.MsgInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's calls against the message server of SDKConfig.properties (the stand-in of
 * stubs/ on this machine) and prints what comes back.
 */
public class Example {

	/**
	 * Nothing is caught here, so the first failing call ends main with its exception.
	 */
	public static void main(String[] args) throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		System.out.println("connect: cid " + tool.connect("QM1"));
		// The stub resolves this call's queue manager from the cid of connect, so the key is
		// QM1/DEMO.Q.
		System.out.println("putMsg: id " + tool.putMsg("DEMO.Q", "hello"));
		EsbEntry entry = new EsbEntry();
		entry.setMessageHeader(new MessageHeader("F1", "DEMO", "HIS", "2026-12-17 12:00:00", "0", "H01"));
		entry.setMsgInfo(new MsgInfo("1", "admission of patient 42"));
		System.out.println("putMsgWithId (EsbEntry): " + tool.putMsgWithId("DEMO.Q", entry, "esb-1"));
		// DEMO.Q holds hello, then esb-1: browse leaves hello, getMsg takes it, and the by-id
		// calls then browse and take esb-1.
		System.out.println("browseMsg: " + tool.browseMsg("DEMO.Q", 1000));
		System.out.println("getMsg: " + tool.getMsg("DEMO.Q", 1000));
		System.out.println("browseMsgById: " + tool.browseMsgById("DEMO.Q", 1000, "esb-1"));
		System.out.println("getMsgById: " + tool.getMsgById("DEMO.Q", 1000, "esb-1"));

		System.out.println("composePutMsg: id " + tool.composePutMsg("QM1", "DEMO.C", "composed"));
		System.out.println("composePutMsgWithId: " + tool.composePutMsgWithId("QM1", "DEMO.C", "composed with id", "c-2"));
		// Taking c-2 by id first leaves composed at the head for composeGetMsg.
		System.out.println("composeGetMsgById: " + tool.composeGetMsgById("QM1", "DEMO.C", 1000, "c-2"));
		System.out.println("composeGetMsg: " + tool.composeGetMsg("QM1", "DEMO.C", 1000));
		// a responder answers each request with a message carrying the request's id
		Thread responder = new Thread(() -> {
			try {
				// Two rounds, one for each request-reply call below; each composeGetMsg waits up
				// to 5 seconds, so starting the thread before the requests is fine.
				for (int i = 0; i < 2; i++) {
					MessageEntity request = tool.composeGetMsg("QM1", "DEMO.RR", 5000);
					// The stub's request-reply call waits for a message on the same channel with
					// the request's id, other than the request itself, so the answer must reuse
					// that id.
					tool.composePutMsgWithId("QM1", "DEMO.RR", "answer to " + request.getMsg(), request.getMsgId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		responder.start();
		System.out.println("composePutAndGetMsg: " + tool.composePutAndGetMsg("QM1", "DEMO.RR", 5000, "question 1"));
		System.out.println("composePutWithIdAndGetMsg: " + tool.composePutWithIdAndGetMsg("QM1", "DEMO.RR", 5000, "question 2", "q-2"));

		CountDownLatch handled = new CountDownLatch(1);
		// One worker with an unbounded queue, handed to the handler.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		String topic = tool.buildTopicListener("QM1", "DEMO.T", new MessageHandler(pool) {
			@Override
			public void onMessage(MessageEntity entity) {
				System.out.println("onMessage: " + entity);
				// Releases the await below once the pushed message has been handled.
				handled.countDown();
			}

			@Override
			public void onException(Throwable throwable, MessageEntity messageModel) {
				throwable.printStackTrace();
			}
		});
		System.out.println("buildTopicListener: " + topic + ", topics of the queue " + tool.getTopicByQueue("QM1", "DEMO.T"));
		// The connection's queue manager is QM1, so this lands on QM1/DEMO.T, the queue the topic
		// was built for, and the stub sends it to the listener.
		System.out.println("putMsg to the listened queue: id " + tool.putMsg("DEMO.T", "to the listener"));
		// Prints false instead of failing when nothing arrives within 10 seconds.
		System.out.println("handled: " + handled.await(10, TimeUnit.SECONDS));
		tool.destroyTopicListener("QM1", "DEMO.T");
		System.out.println("destroyTopicListener: done");

		SimpleMqTool mq = new SimpleMqTool();
		// A null message id; on the stub the get below then takes the first message on the queue.
		System.out.println("simple putMsg: id " + mq.putMsg("QM1", "localhost", 1414, "CH1", "SIMPLE.Q", "<a>1</a>", null));
		System.out.println("simple getMsg: " + mq.getMsg("QM1", "localhost", 1414, "CH1", "SIMPLE.Q", null, 1000));
		Thread simpleResponder = new Thread(() -> {
			try {
				// The stub's put2get puts the request on SIMPLE.REQ and returns the first message
				// on SIMPLE.RSP, so this thread must read the request and answer on the other
				// queue.
				String request = mq.getMsg("QM1", "localhost", 1414, "CH1", "SIMPLE.REQ", null, 5000);
				mq.putMsg("QM1", "localhost", 1414, "CH1", "SIMPLE.RSP", "<answer>" + request + "</answer>", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		simpleResponder.start();
		System.out.println("simple putAndGetMsg: " + mq.putAndGetMsg("QM1", "localhost", 1414, "CH1", "SIMPLE.REQ", "SIMPLE.RSP", "<q>2</q>", 5000));

		System.out.println("disconnect: " + tool.disconnect());
		// give the acknowledgements their batch, then end the listener threads
		Thread.sleep(4000);
		// The handler's pool is never shut down and its worker is not a daemon thread, so
		// returning from main alone would leave the JVM running.
		System.exit(0);
	}
}
