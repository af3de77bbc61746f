/*
 * Exercises the SDK's queue, listener, MQ and receipt calls over HTTP and STOMP against the
 * StubServer started once for the class. Every test builds its own tool but uses its own queue
 * manager and queue names, so they don't share messages. Failures are checked by the SDK error
 * code at the start of the exception message. Receipts and the answers to public commands are read
 * from StubServer.ACKS and waited for, since they are posted in the background.
 */
package com.allerio.sdk.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.allerio.sdk.constant.BusinessType;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.constant.XmlUtil;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.domain.xml.MsgInfo;
import com.allerio.sdk.exception.SDKException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.messaging.simp.stomp.StompSession;

import stubs.StubServer;

/** The tools, through the library's public calls, against the stand-in of stubs/. */
class ServiceToolTest {
	@TempDir
	static Path dir;
	static String server;
	static final BlockingQueue<MessageEntity> received = new LinkedBlockingQueue<>();
	/**
	 * One worker thread hands pushed messages to the shared queue in order; exceptions are
	 * ignored.
	 */
	static final MessageHandler handler = new MessageHandler(new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())) {
		public void onMessage(MessageEntity entity) {
			received.add(entity);
		}

		public void onException(Throwable throwable, MessageEntity messageModel) {
		}
	};

	@BeforeAll
	static void startStub() throws Exception {
		// The properties text has two %d slots for the server's port; --server.port=0 asks Spring
		// Boot for a free port, and the batch size of 2 is what the receipt test checks.
		int port = Stub.start(dir, "server.ip=http://localhost:%d\nwebsocket.ip=http://localhost:%d\nsys.code=TEST\nclient.key=k\n"
				+ "ack.batch.send.size=2\n", "--server.port=0");
		server = "http://localhost:" + port;
	}

	static void fails(String code, Executable call) {
		// The message is expected in the form "code:" followed by text, for example "SDK10201:"
		// followed by a description.
		String message = assertThrows(SDKException.class, call).getMessage();
		assertTrue(message.startsWith(code + ":"), message);
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls of 50 ms, about ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/** An admin command to the stand-in, posted as the README's curl commands post it. */
	static String admin(String path, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server + path)).header("Content-Type", "text/plain")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * True when any recorded receipt contains all the given fragments; the ACKS lock is held so
	 * that records added by the server don't disturb the iteration.
	 */
	static boolean acked(String... parts) {
		synchronized (StubServer.ACKS) {
			return StubServer.ACKS.stream().anyMatch(a -> java.util.Arrays.stream(parts).allMatch(a::contains));
		}
	}

	static String gzippedAnswer(String check) {
		synchronized (StubServer.ACKS) {
			// Answers are recorded as "PUBLIC:" followed by the body, and substring(7) drops that
			// seven-character prefix before decompressing.
			return StubServer.ACKS.stream().filter(a -> a.startsWith("PUBLIC:") && StubServer.gunzip(a.substring(7)).contains(check)).findFirst().orElse(null);
		}
	}

	@Test
	void connectAndDisconnect() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		String cid = tool.connect("QM2");
		// The cid returned is also cached on the tool, which is what later calls use.
		assertEquals(cid, tool.cidCache);
		fails("SDK10201", () -> tool.connect("QM2"));
		assertEquals("1", tool.disconnect());
		assertNull(tool.cidCache);
		fails("SDK10202", tool::disconnect);
		// a cid the server no longer knows (SDK20211) counts as disconnected
		tool.cidCache = cid;
		assertEquals("1", tool.disconnect());
		assertNull(tool.cidCache);
		fails("SDK20209", () -> tool.connect(""));
	}

	@Test
	void unreachableServerIsAConnectError() {
		// Nothing listens on port 1, so the IOException becomes the connect error code.
		fails("SDK10200", () -> ClientHttpManage.sendPost("http://localhost:1/allerioServer/serverConnect", "{}"));
	}

	@Test
	void putStringAndEsbEntry() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		fails("SDK10304", () -> tool.putMsg("Q3", "no connection"));
		tool.connect("QM3");
		String id = tool.putMsg("Q3", "hello");
		EsbEntry entry = new EsbEntry();
		entry.setMsgInfo(new MsgInfo("1", "patient 42"));
		assertTrue(tool.putMsgWithId("Q3", entry, "esb-1"));
		// The message put with an EsbEntry is read back as the XML that XmlUtil makes from the
		// same entry.
		assertEquals(XmlUtil.esbEntryBeanToXml(entry, EsbEntry.class), tool.getMsgById("Q3", 0, "esb-1").getMsg());
		await(() -> acked("\"ackType\":\"GETMSG\"", "\"msgId\":\"esb-1\"", "\"status\":true"));
		// The plain message put earlier is still first in the queue, since the message read by id
		// was taken out of the middle.
		MessageEntity first = tool.getMsg("Q3", 0);
		assertEquals(id, first.getMsgId());
		assertEquals("hello", first.getMsg());
		// A message of only a space is refused as blank, as is an empty id below.
		fails("SDK10302", () -> tool.putMsg("Q3", " "));
		fails("SDK10303", () -> tool.putMsgWithId("Q3", "x", ""));
		fails("SDK10303", () -> tool.getMsgById("Q3", 0, ""));
	}

	@Test
	void getWaitsAndIsAcknowledged() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		tool.connect("QM4");
		new Thread(() -> {
			try {
				Thread.sleep(300);
				new AllerioServiceTool().composePutMsg("QM4", "Q4", "late");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// Waits up to five seconds, long enough for the put made 300 ms later on another thread.
		MessageEntity late = tool.getMsg("Q4", 5000);
		assertEquals("late", late.getMsg());
		// With the queue now empty, a 100 ms wait ends in the no-message code.
		fails("SDK20212", () -> tool.getMsg("Q4", 100));
		await(() -> acked("\"ackType\":\"GETMSG\"", "\"msgId\":\"" + late.getMsgId() + "\"", "\"status\":true"));
	}

	@Test
	void browseLeavesTheMessage() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		tool.connect("QM5");
		tool.putMsg("Q5", "b1");
		tool.putMsgWithId("Q5", "b2", "id-b2");
		// Browsing returns a message but leaves it in the queue, so the two gets below return the
		// same messages.
		assertEquals("b1", tool.browseMsg("Q5", 0).getMsg());
		assertEquals("b2", tool.browseMsgById("Q5", 0, "id-b2").getMsg());
		assertEquals("b1", tool.getMsg("Q5", 0).getMsg());
		assertEquals("b2", tool.getMsg("Q5", 0).getMsg());
	}

	@Test
	void composeCallsNeedNoConnect() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		// compose calls name the queue manager on each call and need no connect beforehand.
		String id = tool.composePutMsg("QM6", "C6", "c1");
		assertTrue(tool.composePutMsgWithId("QM6", "C6", "c2", "id-c2"));
		assertEquals("c2", tool.composeGetMsgById("QM6", "C6", 0, "id-c2").getMsg());
		assertEquals(id, tool.composeGetMsg("QM6", "C6", 0).getMsgId());
		new Thread(() -> {
			try {
				for (int i = 0; i < 2; i++) {
					// The responder answers each request with the request's own id, which is how
					// the caller below matches its reply.
					MessageEntity request = tool.composeGetMsg("QM6", "RR6", 5000);
					tool.composePutMsgWithId("QM6", "RR6", "answer to " + request.getMsg(), request.getMsgId());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertEquals("answer to q1", tool.composePutAndGetMsg("QM6", "RR6", 5000, "q1").getMsg());
		// The id given to the request comes back as the reply's id, because the responder reused
		// it.
		MessageEntity reply = tool.composePutWithIdAndGetMsg("QM6", "RR6", 5000, "q2", "id-q2");
		assertEquals("answer to q2", reply.getMsg());
		assertEquals("id-q2", reply.getMsgId());
		fails("SDK10302", () -> tool.composePutMsg("QM6", "C6", ""));
		fails("SDK10303", () -> tool.composeGetMsgById("QM6", "C6", 0, " "));
	}

	@Test
	void topicListener() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		String topic = tool.buildTopicListener("QM7", "Q7", handler);
		assertEquals(Collections.singletonList(topic), tool.getTopicByQueue("QM7", "Q7"));
		String id = tool.composePutMsg("QM7", "Q7", "pushed");
		// Pushed messages arrive on the handler's thread, so the test waits up to ten seconds on
		// the queue.
		MessageEntity pushed = received.poll(10, TimeUnit.SECONDS);
		assertEquals("pushed", pushed.getMsg());
		assertEquals(id, pushed.getMsgId());
		// A LISTEN receipt names both the message and the topic it came from.
		await(() -> acked("\"ackType\":\"LISTEN\"", "\"msgId\":\"" + id + "\"", topic));

		tool.destroyTopicListener("QM7", "Q7");
		// A second destroy, and a destroy for a queue with no listener, both give the same error
		// code.
		fails("SDK10212", () -> tool.destroyTopicListener("QM7", "Q7"));
		fails("SDK10212", () -> tool.destroyTopicListener("QM7", "no listener"));

		// the server's UNSUBSCRIBE ends a listener
		String other = tool.buildTopicListener("QM7", "Q7b", handler);
		admin("/admin/unsubscribe", other);
		// After the server's unsubscribe, the topic no longer has a subscription id.
		await(() -> WebSocketConnection.getInstance().getSubscriptionId(other) == null);
		// one heartbeat scheduler serves every connection
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("ws-heartbeat-thread-")).count());
	}

	@Test
	void publicCommands() throws Exception {
		AllerioServiceTool tool = new AllerioServiceTool();
		String topic = tool.buildTopicListener("QM8", "Q8", handler);
		String check = admin("/admin/public", "CHECK");
		// The answer to CHECK is plain JSON carrying the check's id and each listened topic.
		await(() -> acked("PUBLIC:{", "\"commondId\":\"" + check + "\"", topic));

		admin("/admin/public", "STOP_SUB:" + topic);
		await(() -> WebSocketConnection.getInstance().getSubscriptionId(topic) == null);
		admin("/admin/public", "START_SUB:" + topic);
		// START_SUB is expected to leave two topics recorded for the queue, not to reuse the
		// stopped one.
		await(() -> tool.getTopicByQueue("QM8", "Q8").size() == 2);
		tool.composePutMsg("QM8", "Q8", "after restart");
		assertEquals("after restart", received.poll(10, TimeUnit.SECONDS).getMsg());
	}

	@Test
	void longCheckAnswerIsGzipped() throws Exception {
		new AllerioServiceTool().buildTopicListener("QM8", "Q8b", handler);
		List<String> fakes = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			// Sixty unsubscribed topics with long names make the CHECK answer long.
			fakes.add(instance("/topic/fake." + i + ".0123456789012345678901234567890123456789", false).getTopic());
		}
		String check = admin("/admin/public", "CHECK");
		await(() -> gzippedAnswer(check) != null);
		String answer = gzippedAnswer(check);
		// A body that does not begin with '{' after the prefix is the compressed form rather than
		// plain JSON.
		assertNotEquals('{', answer.charAt(7));
		assertTrue(fakes.stream().allMatch(StubServer.gunzip(answer.substring(7))::contains));
		// Removed afterwards so the fake topics don't appear in the answers of later tests.
		fakes.forEach(WebSocketConnection.getInstance().getWebSocketInstanceMap()::remove);
	}

	@Test
	void simpleMq() throws Exception {
		SimpleMqTool mq = new SimpleMqTool();
		// putMsg returns the new message's id, which getMsg then uses to take that message.
		String id = mq.putMsg("QM10", "localhost", 1414, "CH", "S10", "<a>1</a>", null);
		assertEquals("<a>1</a>", mq.getMsg("QM10", "localhost", 1414, "CH", "S10", id, 0));
		new Thread(() -> {
			try {
				String request = mq.getMsg("QM10", "localhost", 1414, "CH", "REQ10", null, 5000);
				mq.putMsg("QM10", "localhost", 1414, "CH", "RSP10", "<r>" + request + "</r>", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// The responder wraps the request it took, so the reply proves that the request made the
		// round trip.
		assertEquals("<r><q/></r>", mq.putAndGetMsg("QM10", "localhost", 1414, "CH", "REQ10", "RSP10", "<q/>", 5000));
		fails("SDK20212", () -> mq.getMsg("QM10", "localhost", 1414, "CH", "S10", null, 100));
	}

	@Test
	void receiptsArePostedInBatchesOfTheSendSize() throws Exception {
		// A tool is built but not used; the test depends only on its construction.
		new AllerioServiceTool();
		for (int i = 0; i < 5; i++) {
			ClientAckManage.sendACK(new AckReceipt(BusinessType.GETMSG, true, "batch-" + i));
		}
		await(() -> batches().stream().flatMap(List::stream).filter(a -> a.toString().contains("batch-")).count() == 5);
		// With a batch size of 2, the five receipts are expected in posts of at most two entries
		// each, for example 2, 2 and 1.
		assertTrue(batches().stream().allMatch(b -> b.size() <= 2), batches().toString());
	}

	static List<List<Object>> batches() {
		List<List<Object>> batches = new ArrayList<>();
		synchronized (StubServer.ACKS) {
			for (String ack : StubServer.ACKS) {
				// Batched receipts are recorded as JSON arrays, so records beginning with '[' are
				// kept and parsed.
				if (ack.startsWith("[") && ack.contains("batch-")) {
					batches.add(JSON.parseArray(ack));
				}
			}
		}
		return batches;
	}

	static WebSocketConnection.WebSocketInstance instance(String topic, boolean subscribed) throws Exception {
		WebSocketConnection connection = WebSocketConnection.getInstance();
		// An inner class constructor takes the enclosing WebSocketConnection as its parameter, so
		// it is looked up by that type.
		Constructor<WebSocketConnection.WebSocketInstance> c = WebSocketConnection.WebSocketInstance.class.getDeclaredConstructor(WebSocketConnection.class);
		c.setAccessible(true);
		WebSocketConnection.WebSocketInstance instance = c.newInstance(connection);
		instance.setTopic(topic);
		if (subscribed) {
			// A dynamic proxy whose methods all return null stands for a subscription, which is
			// enough to mark the topic as subscribed.
			instance.setSubscription((StompSession.Subscription) Proxy.newProxyInstance(ServiceToolTest.class.getClassLoader(),
					new Class<?>[] {StompSession.Subscription.class}, (proxy, method, args) -> null));
		}
		// Registered directly in the connection's map under its topic, without any server
		// subscription.
		connection.getWebSocketInstanceMap().put(topic, instance);
		return instance;
	}

	@Test
	void removeEldestTopicDropsUnsubscribedTopicsBelow15() throws Exception {
		new AllerioServiceTool();
		WebSocketConnection connection = WebSocketConnection.getInstance();
		List<String> unsubscribed = new ArrayList<>();
		// Of the 17 topics, those with i a multiple of 3 (0, 3, 6, 9, 12 and 15) are unsubscribed:
		// six in all, with eleven subscribed.
		for (int i = 0; i < 17; i++) {
			String topic = "/topic/eldest." + i;
			instance(topic, i % 3 != 0);
			connection.saveTopic("QME", "QE", topic);
			if (i % 3 == 0) unsubscribed.add(topic);
		}
		connection.removeEldestTopic();
		List<String> left = connection.getTopicByQueue("QME", "QE");
		assertEquals(14, left.size());
		// Three topics go, 17 minus 3 leaving 14: the three oldest unsubscribed ones (0, 3 and 6),
		// while 9, 12 and 15 stay.
		assertEquals(unsubscribed.subList(3, 6), unsubscribed.stream().filter(left::contains).collect(java.util.stream.Collectors.toList()));
		// Dropped topics are also gone from the instance map, not only from the queue's topic
		// list.
		assertTrue(unsubscribed.subList(0, 3).stream().noneMatch(connection.getWebSocketInstanceMap()::containsKey));
	}
}
