/*
 * Runs each call of TestAllerioServiceTool against the stubs server started in this JVM on port
 * 80. A single test keeps the order the queue contents depend on: plain calls through the
 * connection opened by connect, then compose calls that name the queue manager, then a topic
 * listener whose pushed message must arrive and be acknowledged.
 */
package com.allerio.sdk.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerio.sdk.domain.MessageEntity;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calls of TestAllerioServiceTool, whose topic address is http://{websocket.ip}:{websocket.port}: the stand-in on port 80. */
class TestServiceToolTest {
	@TempDir
	Path dir;

	@Test
	void sameCallsAgainstTheTestEndpoints() throws Exception {
		Stub.start(dir, "server.ip=http://localhost\nwebsocket.ip=localhost\nwebsocket.port=80\nsys.code=TEST\nclient.key=k\n", "--server.port=80");
		TestAllerioServiceTool tool = new TestAllerioServiceTool();
		tool.connect("QM9");
		// The stub keeps queue QM9/Q9 in order: hello with a generated id, then second with id-9.
		String id = tool.putMsg("Q9", "hello");
		assertTrue(tool.putMsgWithId("Q9", "second", "id-9"));
		// Browsing leaves both messages, so browseMsg still returns the first one, hello.
		assertEquals("second", tool.browseMsgById("Q9", 0, "id-9").getMsg());
		assertEquals("hello", tool.browseMsg("Q9", 0).getMsg());
		// getMsg takes hello off the queue, and getMsgById then removes second, leaving Q9 empty.
		assertEquals(id, tool.getMsg("Q9", 0).getMsgId());
		assertEquals("second", tool.getMsgById("Q9", 0, "id-9").getMsg());
		// The stub answers clientDisconnect with code 1 when it knew the connection's cid.
		assertEquals("1", tool.disconnect());

		// Each compose call gets a new cid; C9 holds c1 and then c2.
		String composed = tool.composePutMsg("QM9", "C9", "c1");
		assertTrue(tool.composePutMsgWithId("QM9", "C9", "c2", "id-c2"));
		// Taking c2 by id first leaves c1 at the head, so composeGetMsg returns the id
		// composePutMsg gave.
		assertEquals("c2", tool.composeGetMsgById("QM9", "C9", 0, "id-c2").getMsg());
		assertEquals(composed, tool.composeGetMsg("QM9", "C9", 0).getMsgId());

		BlockingQueue<MessageEntity> received = new LinkedBlockingQueue<>();
		// The stub ties the new topic to QM9/T9; once the listener is subscribed, puts to T9 are
		// sent to the topic instead of being kept.
		String topic = tool.buildTopicListener("QM9", "T9", new MessageHandler() {
			public void onMessage(MessageEntity entity) {
				received.add(entity);
			}

			public void onException(Throwable throwable, MessageEntity messageModel) {
			}
		});
		// If the subscription is not yet registered, the stub keeps the message and hands it on
		// 300 ms after subscribing, so the poll allows 10 seconds; a null would fail on getMsg.
		String pushed = tool.composePutMsg("QM9", "T9", "pushed");
		assertEquals("pushed", received.poll(10, TimeUnit.SECONDS).getMsg());
		// Waits for the listener's acknowledgement naming the pushed message's id before the
		// listener is destroyed.
		ServiceToolTest.await(() -> ServiceToolTest.acked("\"msgId\":\"" + pushed + "\"", topic));
		tool.destroyTopicListener("QM9", "T9");
	}
}
