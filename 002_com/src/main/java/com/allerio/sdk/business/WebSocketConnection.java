/*
 * Keeps STOMP-over-SockJS WebSocket subscriptions in a process-wide singleton, one session per
 * topic, and sends message acknowledgements from a background thread. getConnection creates or
 * reconnects the session for a topic. subscribeGreetings then subscribes it with a frame handler
 * that decodes JSON frames, runs the user's MessageHandler inline or on its pool, and queues an
 * AckTask, which sendAck drains through ClientManage.sendAck. The static maps are shared by every
 * caller: webSocketInstanceMap keys instances by topic, and topicMap lists topics per
 * qmName+queueName and is pruned at 15 entries. On a transport error, ConnectHandler unsubscribes
 * and requests a fresh topic, retrying up to its count.
 */
package com.allerio.sdk.business;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.Transport;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;
import org.springframework.web.socket.sockjs.frame.Jackson2SockJsMessageCodec;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.log4j.Logger;

/**
 * 功能描述:<br>
 * <p>websocket连接实例</p>
 */
public class WebSocketConnection {
    // 连接地址
    private static String WS_ENDPOINT_URL;

    // 保存ack确认的队列
    private static BlockingQueue<AckTask> ackReceiptQueue = new LinkedBlockingQueue<>();
    /**
     * Single consumer of ackReceiptQueue; it is recreated by initAckSendThread whenever a caller
     * finds it no longer alive.
     */
    private static Thread ackSendThread;

    // 所有连接共用的心跳调度器
    private static ThreadPoolTaskScheduler heartbeatScheduler;

    // 当前应用生成的连接实例（一个topic对应一个连接实例）
    private static ConcurrentHashMap<String, WebSocketInstance> webSocketInstanceMap = new ConcurrentHashMap<>();

    // 按队列（qmName + queueName）缓存的topic列表
    private static ConcurrentHashMap<String, List<String>> topicMap = new ConcurrentHashMap<>();

    // 日志
    private static Logger logger = Logger.getLogger(WebSocketConnection.class);

    // 单例
    private static volatile WebSocketConnection instance = null;
    /**
     * Double-checked locking; the volatile field makes sure a thread that sees a non-null instance
     * also sees the constructor's writes, including WS_ENDPOINT_URL and the started ack thread.
     */
    protected static WebSocketConnection getInstance() {
        if (instance == null) {
            synchronized (WebSocketConnection.class) {
                if (instance == null) {
                    instance = new WebSocketConnection();
                }
            }
        }
        return instance;
    }

    private WebSocketConnection() {
        WS_ENDPOINT_URL = (PropertiesValue.websocketIp.contains("://") ?
                "ws:" + PropertiesValue.websocketIp.substring(PropertiesValue.websocketIp.indexOf("/")) : "ws://" + PropertiesValue.websocketIp) + "/" + PropertiesValue.websocketEndpoint;
        // On JVM exit, every session is disconnected first so no new frames arrive, then the hook
        // waits for the ack thread to empty the queue.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (WebSocketInstance webSocketInstance : webSocketInstanceMap.values()) {
                    try {
                        webSocketInstance.getStompSession().disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Waits at most 10 one-second rounds; acks still queued after that are dropped
                // when the JVM exits.
                int i = 10;
                while (i > 0 && ackReceiptQueue.size() != 0) {
                    i--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag; the loop condition does not check it, so
                        // the remaining rounds still run.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });

        // Started once here; later callers only restart it after it has died.
        initAckSendThread();
    }

    /**
     * Synchronized so two callers that both see a dead thread do not each start a replacement at
     * the same moment.
     */
    private synchronized void initAckSendThread() {
        ackSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendAck();
            }
        });
        ackSendThread.start();
    }

    /**
     * The key is the plain concatenation of both names, so for example "ab"+"c" and "a"+"bc" share
     * one list; returns null when nothing was saved for that pair.
     */
    protected List<String> getTopicByQueue(String qmName, String queueName) {
        return topicMap.get(qmName + queueName);
    }

    /**
     * Expects getConnection to have already registered an instance under topic, because the
     * instance is fetched and updated without a null check.
     */
    protected void saveTopic(String qmName, String queueName, String topic) {
        String queueInfo = qmName + queueName;
        // putIfAbsent followed by get gives every caller the same synchronized list, even when two
        // threads create the entry at once.
        topicMap.putIfAbsent(queueInfo, Collections.synchronizedList(new ArrayList<String>()));
        List<String> topics = topicMap.get(queueInfo);
        // Duplicates are not checked, so saving the same topic twice lists it twice.
        topics.add(topic);
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        webSocketInstance.setQmName(qmName);
        webSocketInstance.setQueueName(queueName);
    }

    /**
     * 功能描述:<br>
     * <p>从队列对应的topic列表中移除指定topic</p>
     * return true表示移除成功，false表示没有缓存或列表中没有该topic
     */
    protected boolean removeTopicMap(String qmName, String queueName, String topic) {
        String queueInfo = qmName + queueName;
        List<String> topics = topicMap.get(queueInfo);
        // List.remove drops only the first matching entry.
        return topics != null && topics.remove(topic);
    }

    /**
     * 功能描述:<br>
     * 清理队列下缓存过多的topic<br>
     * <p>同一队列下的topic达到15个时，移除未订阅的topic，直到剩余数量低于15个</p>
     */
    protected void removeEldestTopic() {
        // Only lists with 15 or more topics are touched; topics whose instance is missing or still
        // holds a subscription are kept.
        if (topicMap != null && topicMap.size() > 0) {
            Set<String> infos = topicMap.keySet();
            for (String queueInfo : infos) {
                // A copy, since saveTopic may add to the list while it is read here
                List<String> topics = new ArrayList<>(topicMap.get(queueInfo));
                // Example: 16 topics, none subscribed; after the first removal 15 remain, which is
                // not below 15, so a second is taken and 14 remain, ending the scan.
                if (topics.size() >= 15) {
                    List<String> removeTopics = new ArrayList<>();
                    for (String topic : topics) {
                        WebSocketInstance wsi = webSocketInstanceMap.get(topic);
                        if (wsi == null || wsi.getSubscription() != null) {
                            // 有监听连接存在
                            continue;
                        }
                        removeTopics.add(topic);

                        // 剩余数量低于15个时停止查找
                        if (topics.size() - removeTopics.size() < 15) {
                            break;
                        }
                    }

                    // 集合中包含待移除的topic
                    if (removeTopics != null && removeTopics.size() > 0) {
                        for (String topic : removeTopics) {
                            logger.info("当前topic：" + topic + "下的监听实例缓存超过15个，清除远端的未监听状态下的topic信息");
                            // The topic is removed from both maps, so the next getConnection for
                            // it starts from a fresh instance.
                            WebSocketInstance removeWsi = webSocketInstanceMap.remove(topic);
                            removeTopicMap(removeWsi.getQmName(), removeWsi.getQueueName(), topic);
                        }
                    }
                }
            }
        }
    }

    /**
     * 功能描述:<br>
     * <p>获取连接池</p>
     */
    protected ConcurrentHashMap<String, WebSocketInstance> getWebSocketInstanceMap() {
        // Returns the live shared map, not a copy; callers see and affect every other caller's
        // entries.
        return webSocketInstanceMap;
    }

    /**
     * 功能描述:<br>
     * <p>获取StompSession实例，只针对单个topic</p>
     */
    private synchronized WebSocketInstance getConnection(String topic, int retry) throws SDKException {
        // Synchronized, so the check, create and connect steps for one topic never overlap with
        // another call to this method or to the locked subscribe and unsubscribe methods.
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        if (webSocketInstance == null) {
            webSocketInstance = new WebSocketInstance();
            webSocketInstanceMap.putIfAbsent(topic, webSocketInstance);
        }
        // 未连接时建立连接
        if (!webSocketInstance.isConnected()) {
            // Each connection gets its own handler, which carries the topic and retry budget used
            // for reconnecting after a transport error.
            ConnectHandler connectHandler = new ConnectHandler(topic, retry);
            StompSession stompSession = doConnect(connectHandler);
            webSocketInstance.setStompSession(stompSession);
            if (!ackSendThread.isAlive()) {
                initAckSendThread();
            }
        }

        // 及时删除不再订阅的实例
        try {
            // Pruning failures are only logged, so a connection that was made is still returned.
            removeEldestTopic();
        } catch (Exception e) {
            logger.error("removeEldestTopic时发生异常", e);
        }
        return webSocketInstance;
    }

    /**
     * Null when the topic has no instance or the instance has no session yet.
     */
    protected String getSessionId(String topic) {
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        return webSocketInstance == null ? null : webSocketInstance.getSessionId();
    }

    /**
     * Null when the topic has no instance or the instance has no active subscription.
     */
    protected String getSubscriptionId(String topic) {
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        return webSocketInstance == null ? null : webSocketInstance.getSubscriptionId();
    }

    /**
     * 功能描述:<br>
     * <p>创建连接</p>
     */
    private StompSession doConnect(ConnectHandler connectHandler) throws SDKException {
        // Builds a new client stack for every call; only the heartbeat scheduler is reused across
        // connections.
        try {
            // 设置http header
            WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
            Transport webSocketTransport = new WebSocketTransport(new StandardWebSocketClient());
            List<Transport> transports = Collections.singletonList(webSocketTransport);
            SockJsClient sockJsClient = new SockJsClient(transports);
            sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());
            WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
            // Receipts must arrive within 30 seconds. Heartbeats are sent and expected every 5
            // seconds, driven by one single-thread scheduler that all connections share. Inbound
            // frames may be up to 30 MB.
            stompClient.setReceiptTimeLimit(30000);
            stompClient.setDefaultHeartbeat(new long[]{5000, 5000});
            // Created lazily on the first connect; callers reach this only through the
            // synchronized getConnection, so only one scheduler is built.
            if (heartbeatScheduler == null) {
                heartbeatScheduler = new ThreadPoolTaskScheduler();
                heartbeatScheduler.setPoolSize(1);
                heartbeatScheduler.setThreadNamePrefix("ws-heartbeat-thread-");
                heartbeatScheduler.initialize();
            }
            stompClient.setTaskScheduler(heartbeatScheduler);
            stompClient.setInboundMessageSizeLimit(30 * 1024 * 1024);

            StompHeaders stompHeaders = new StompHeaders();
            // Credentials and host come from PropertiesValue and are sent in the STOMP CONNECT
            // frame.
            buildStompHeaderIdentify(stompHeaders);
            ListenableFuture<StompSession> f = stompClient.connect(WS_ENDPOINT_URL, headers, stompHeaders, connectHandler);
            // Blocks the calling thread until the handshake completes or fails; any failure,
            // including interruption, is rethrown as an SDKException carrying the endpoint URL.
            StompSession stompSession = f.get();
            // With auto-receipt on, later subscribe and unsubscribe frames ask the server for a
            // receipt, which the 30-second limit above applies to.
            stompSession.setAutoReceipt(true);
            return stompSession;
        } catch (Exception e) { // 连Server端错误
            String exMsg = "连接到endpoint：" + WS_ENDPOINT_URL + "异常：" + e.getMessage();
            throw new SDKException(SDKCode.WEBSOCKER_CONNECT_ENDPOINT_ERROR.getCode(), exMsg);
        }
    }

    /**
     * 功能描述:<br>
     * <p>构造连接header</p>
     */
    private void buildStompHeaderIdentify(StompHeaders stompHeaders) {
        stompHeaders.setLogin(PropertiesValue.sysCode);
        stompHeaders.setPasscode(PropertiesValue.clientKey);
        stompHeaders.setHost(PropertiesValue.clientIp);
    }

    /**
     * 功能描述:<br>
     * <p>监听（实时）消息并确认</p>
     *
     */
    protected void subscribeGreetings(String topic, final MessageHandler messageHandler, String cid) throws SDKException {
        // Connects first, then stores cid, topic and handler on the instance so that the
        // one-argument overload can resubscribe later with the same values.
        WebSocketInstance webSocketInstance = getConnection(topic, Init.RECONNCOUNT);
        webSocketInstance.setCid(cid);
        webSocketInstance.setTopic(topic);
        webSocketInstance.setMessageHandler(messageHandler);

        subscribeGreetings(webSocketInstance);
    }

    protected void subscribeGreetings(String topic) throws SDKException {
        // Relies on the values stored by the three-argument overload; on an instance created fresh
        // here, topic and handler are still null.
        WebSocketInstance webSocketInstance = getConnection(topic, Init.RECONNCOUNT);
        // 使用保存的属性值，订阅
        subscribeGreetings(webSocketInstance);
    }

    private synchronized void subscribeGreetings(WebSocketInstance webSocketInstance) {
        final String topic = webSocketInstance.getTopic();
        final MessageHandler messageHandler = webSocketInstance.getMessageHandler();

        StompHeaders stompHeaders = new StompHeaders();
        stompHeaders.setDestination(topic);
        // The passcode header on SUBSCRIBE carries the current time in milliseconds.
        stompHeaders.setPasscode(String.valueOf(System.currentTimeMillis()));

        StompSession.Subscription subscription = webSocketInstance.getStompSession().subscribe(stompHeaders, new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                // Payloads are delivered as raw bytes and decoded as UTF-8 JSON in handleFrame.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                // 服务端返回的数据包含message、messageId、operation_identification
                String errorMsg = null;
                MessageEntity messageEntity = null;
                AckReceipt ackReceipt = null;

                try {
                    String recv = new String((byte[]) o, "UTF-8");
                    Map<String, Object> retData = JSONObject.parseObject(recv);
                    String message = retData.get("message").toString();
                    // An "UNSUBSCRIBE" message from the server ends the subscription and
                    // disconnects the session; no ack is queued for it.
                    if (message.equals("UNSUBSCRIBE")) {
                        // 响应取消订阅
                        try {
                            unsubscribe(topic);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String oid = retData.get("operation_identification").toString();
                        // 找到topic下所对应的cid，返回
                        String cid = getCid(topic);

                        // 组装消息及ackReceipt对象
                        messageEntity = new MessageEntity();
                        messageEntity.setMsg(message);
                        messageEntity.setMsgId(retData.get("messageId").toString());
                        // ack队列中已有该消息时不再处理
                        if (isAckPending(messageEntity.getMsgId())) {
                            return;
                        }

                        // Synchronous path: the receipt is set before onMessage, so the finally
                        // block below acks success or the captured error.
                        if (!messageHandler.enableThreadPool()) {
                            ackReceipt = new AckReceipt(messageEntity.getMsgId(), oid, cid, topic);
                            // 同步执行用户的消息处理
                            messageHandler.onMessage(messageEntity);
                        } else {
                            // Pool path: the outer ackReceipt stays null, so only the task's own
                            // finally acks, after onMessage has finished on the pool thread.
                            final MessageEntity messageEntity2 = messageEntity;
                            final AckReceipt ackReceipt2 = new AckReceipt(messageEntity.getMsgId(), oid, cid, topic);

                            messageHandler.executeMessageTask(new Runnable() {
                                @Override
                                public void run() {
                                    String errorMsg = null;
                                    try {
                                        messageHandler.onMessage(messageEntity2);
                                    } catch (Throwable e) {
                                        errorMsg = handleException(e, messageHandler, messageEntity2);
                                        // The finally block still runs after this return, so a
                                        // failed message is acked with its error text.
                                        return;
                                    } finally {
                                        handleAck(topic, ackReceipt2, errorMsg);
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    // Also reached for malformed frames, such as a missing field; then
                    // messageEntity may be null when passed to onException.
                    errorMsg = handleException(e, messageHandler, messageEntity);
                } finally {
                    if (ackReceipt != null) {
                        handleAck(topic, ackReceipt, errorMsg);
                    }
                }
            }
        });
        // A non-null subscription marks the topic as in use, which keeps removeEldestTopic from
        // pruning it.
        webSocketInstance.setSubscription(subscription);
        logger.info(PropertiesValue.sysCode + "使用Session ID：" + webSocketInstance.getSessionId() + " 订阅topic：" + topic + "，SubscriptionId：" + webSocketInstance.getSubscriptionId());
    }

    /**
     * 功能描述:<br>
     * <p>异常处理</p>
     */
    private String handleException(Throwable throwable, MessageHandler messageHandler, MessageEntity messageEntity) {
        String errorMsg = null;
        try {
            // Wraps any failure in a BUSINESS_SYSTEM_ERROR SDKException so the ack text has a
            // fixed prefix followed by the original message.
            SDKException sdkException = new SDKException(SDKCode.BUSINESS_SYSTEM_ERROR.getCode(), SDKCode.BUSINESS_SYSTEM_ERROR.getDescription() + "：" + throwable.getMessage(), throwable);
            byte[] bytes = sdkException.getMessage().getBytes("UTF-8");
            // Caps the ack text at 1024 UTF-8 bytes; for example, a 1500-byte message keeps only
            // its first 1024 bytes.
            if (bytes.length > 1024) {
                byte[] errorMsgBytes = new byte[1024];
                System.arraycopy(bytes, 0, errorMsgBytes, 0, 1024);
                errorMsg = new String(errorMsgBytes, "UTF-8");
            } else {
                errorMsg = sdkException.getMessage();
            }
        } catch (Exception e1) {
            // If building the text fails, errorMsg stays null and the handler is told about this
            // new exception instead of the original one.
            throwable = e1;
            logger.error("webScoket的异常信息的ACK处理时发生异常:" + e1.getMessage());
        } finally {
            // onException is called on every path, even when building the text failed.
            messageHandler.onException(throwable, messageEntity);
        }
        return errorMsg;
    }

    /**
     * 功能描述:<br>
     * <p>ACK处理</p>
     */
    private void handleAck(String topic, AckReceipt ackReceipt, String errorMsg) {
        // A null error means success; otherwise the ack carries status false and the truncated
        // text.
        if (errorMsg != null) {
            ackReceipt.setStatus(false);
            ackReceipt.setMsg(errorMsg);
        } else {
            ackReceipt.setStatus(true);
        }
        AckTask ackTask = new AckTask(ackReceipt, topic);
        ackReceiptQueue.add(ackTask);
        // The queue accepts the task even while the thread is dead; restarting it here lets the
        // backlog be sent.
        if (!ackSendThread.isAlive()) { // 异常退出需要重启线程
            initAckSendThread();
        }
    }

    // 判断ack队列中是否已有该消息的确认
    private boolean isAckPending(String msgId) {
        // Linear scan over all queued tasks, using AckTask.equals to compare each task against the
        // plain message id.
        for (AckTask ackTask : ackReceiptQueue) {
            if (ackTask.equals(msgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 功能描述:<br>
     * <p>发送ack，如果遇到异常会进入异常重试逻辑，该逻辑比较耗时</p>
     */
    private void sendAck() {
        // Runs until interrupted; each task is removed from the queue before sending, so a task in
        // flight is not seen by isAckPending.
        while (!Thread.currentThread().isInterrupted()) {
            AckTask ackTask = null;
            try {
                try {
                    // Blocks while the queue is empty.
                    ackTask = ackReceiptQueue.take();
                    AckReceipt ackReceipt = ackTask.getAckReceipt();
                    ClientManage.sendAck(JSONObject.toJSONString(ackReceipt));
                    // Cleared after a successful send so the catch block below cannot requeue a
                    // task that was already delivered.
                    ackTask = null;
                } catch (Exception e) {
                    if (ackTask != null) {
                        // A failed ack goes back to the tail of the queue, so later acks may be
                        // sent before it.
                        ackReceiptQueue.add(ackTask);
                    }
                    e.printStackTrace();
                    // An interrupt during this pause is caught by the outer handler, which
                    // restores the flag and ends the loop.
                    Thread.sleep(10000);// 控制重试的频率
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.info("ACK-Thread interrupt");
                Thread.currentThread().interrupt();
            }
        }
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Data
    private class AckTask {
        private AckReceipt ackReceipt;
        private String topic;

        @Override
        public boolean equals(Object obj) {
            // Compares the other object's string form with this message id, so a plain id String
            // counts as equal; isAckPending depends on this.
            return obj.toString().equals(ackReceipt.getMsgId());
        }

        @Override
        public int hashCode() {
            // Derived from the message id, matching equals.
            return ackReceipt.getMsgId().hashCode();
        }
    }

    /**
     * 功能描述:<br>
     * <p>取消订阅并断开连接</p>
     */
    protected synchronized void unsubscribe(String topic) throws SDKException {
        // Order matters: all three checks run before any change, and the subscription is cleared
        // before unsubscribe and disconnect so pruning may then remove the topic.
        WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
        notNull(webSocketInstance, SDKCode.WEBSOCKER_NOCONNECTED_ERROR);
        StompSession.Subscription subscription = webSocketInstance.getSubscription();
        notNull(subscription, SDKCode.WEBSOCKER_NOSUB_ERROR);
        StompSession stompSession = webSocketInstance.getStompSession();
        notNull(stompSession, SDKCode.WEBSOCKER_NOSUB_ERROR);
        webSocketInstance.setSubscription(null);
        subscription.unsubscribe();
        stompSession.disconnect();
    }

    /**
     * Throws WEBSOCKER_NOSUB_ERROR when the topic has no instance; inside handleFrame this becomes
     * an ack failure.
     */
    private String getCid(String topic) throws SDKException {
        WebSocketInstance webSocketInstance = getWebSocketInstance(topic);
        notNull(webSocketInstance, SDKCode.WEBSOCKER_NOSUB_ERROR);
        return webSocketInstance.getCid();
    }

    private WebSocketInstance getWebSocketInstance(String topic) {
        return webSocketInstanceMap.get(topic);
    }

    /**
     * Shared guard that turns a missing object into an SDKException with the given code.
     */
    private void notNull(Object o, SDKCode sdkCode) throws SDKException {
        if (o == null) {
            throw new SDKException(sdkCode);
        }
    }

    private class ConnectHandler extends StompSessionHandlerAdapter {
        private String topic;
        /**
         * Remaining reconnect attempts; reset to Init.RECONNCOUNT on each successful connect.
         */
        private int retry;

        private ConnectHandler(String topic, int retry) {
            this.topic = topic;
            this.retry = retry;
        }

        // ------------------------------- 断线重连 ---------------------------------------------------------
        @Override
        public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
            // A completed connection restores the full retry budget for the next disconnect.
            retry = Init.RECONNCOUNT;
            String sessionId = session.getSessionId();
            logger.info(PropertiesValue.sysCode + "使用Session ID：" + sessionId + " 连接端点：" + WS_ENDPOINT_URL);
        }

        @Override
        public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
            logger.info("###===================>>>>ConnectHandler.handleException");
        }

        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            logger.info(session.getSessionId());
            logger.info("###===================>>>>ConnectHandler.handleTransportError");
            exception.printStackTrace();

            // 连接断开
            // 实例已被移除时，不进入重连
            WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
            if (webSocketInstance == null) {
                return;
            }
            try {
                // Errors are ignored because the subscription or session may already be gone.
                unsubscribe(topic);
            } catch (Exception e) {
            }
            boolean isConnected = false;
            String newTopic = null;
            while (!isConnected) {
                // Example: with 3 left, the attempts run with 2, 1 and 0 left, and the loop stops
                // once 0 remains; a negative count is never decremented, so attempts continue
                // until one succeeds.
                if (retry > 0) {
                    retry--;
                } else if (retry == 0) {
                    break;
                }
                try {
                    logger.info("开始重连" + retry + " :" + topic);
                    // Waits Init.RECONNECT_TIME before each attempt, including the first.
                    Thread.sleep(Init.RECONNECT_TIME.intValue());
                    AllerioServiceTool tool = new AllerioServiceTool();

                    // Asks for a new topic listener for the same queue and handler; the old topic
                    // is removed from both maps only after this call succeeds.
                    newTopic = tool.buildTopicListener(webSocketInstance.getQmName(), webSocketInstance.getQueueName(), webSocketInstance.getMessageHandler(), topic);
                    webSocketInstanceMap.remove(topic);
                    removeTopicMap(webSocketInstance.getQmName(), webSocketInstance.getQueueName(), topic);

                    // 之后使用新的topic
                    topic = newTopic;
                    isConnected = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    isConnected = false;
                }
            }
            if (isConnected) {
                logger.info("重连成功" + "newTopic:" + newTopic);
            } else {
                logger.info("重连失败" + ":" + topic);
            }
        }
    }

    @Data
    protected class WebSocketInstance {
        /**
         * Null until getConnection connects; replaced when a reconnect makes a new session.
         */
        private StompSession stompSession;
        /**
         * Null when not subscribed; this field is what removeEldestTopic checks.
         */
        private StompSession.Subscription subscription;
        private MessageHandler messageHandler;
        private String topic;
        private String cid;
        private String qmName;
        private String queueName;

        private WebSocketInstance() {
        }

        /**
         * Private, yet reachable from the outer class, which reads these through getSubscriptionId
         * and getSessionId.
         */
        private String getSubscriptionId() {
            return subscription == null ? null : subscription.getSubscriptionId();
        }

        private String getSessionId() {
            return stompSession == null ? null : stompSession.getSessionId();
        }

        /**
         * False when no session was ever set or the session has dropped; getConnection reconnects
         * in both cases.
         */
        private boolean isConnected() {
            return stompSession != null && stompSession.isConnected();
        }
    }
}
