/*
 * Keeps trying, on whatever thread runs it, to open a STOMP session over SockJS to the websocket
 * endpoint and subscribe to the public topic, waiting five seconds longer after each failure.
 * Commands arrive on that topic as colon-separated text. STOP_SUB drops a recorded topic,
 * START_SUB rebuilds a listener for a topic WebSocketConnection already knows, and CHECK replies
 * through an ACK frame with the state of every recorded topic. A transport error makes the handler
 * reconnect every five seconds and subscribe again. The session and heartbeat scheduler are static
 * and shared, and a shutdown hook disconnects and stops them.
 */
package com.allerio.sdk.business;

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
import com.allerio.sdk.constant.GZIPUtils;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.domain.PublicTopicVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 启动时订阅sdk提供的公有topic
 */
public class ClientManage implements Runnable {

    /**
     * Created once by init and shared by every connection attempt for STOMP heartbeats.
     */
    private static ThreadPoolTaskScheduler task = null;

    /**
     * Set only after the first successful connect and subscribe; run loops until it is true.
     */
    private static AtomicBoolean INIT_LOCK =new AtomicBoolean();

    private static String WS_ENDPOINT_URL=null;//订阅地址
    private static String WS_PUBLIC_TOPIC ="/topic/public";//公有topic

    /**
     * CHECK replies longer than this many characters are compressed with GZIPUtils before sending.
     */
    private static int ACK_COMPRESS_LIMIT = 5000;

    /**
     * Replaced on every successful connect, including reconnects, so sendAck and CHECK replies use
     * the latest session.
     */
    private static StompSession stompSession = null;

    /**
     * 日志工具
     */
    private static Logger logger = Logger.getLogger(ClientManage.class);

    private static void exit() {
        if(stompSession !=null)stompSession.disconnect();
        if(task!=null)task.shutdown();
    }

    @Override
    public void run() {
        // The wait grows by 5 s per failure: 5 s after the first, 10 s after the second, 15 s
        // after the third. An interrupt during the sleep is printed and the loop keeps trying.
        int sleepTime =5000;//睡眠时间
        while (!INIT_LOCK.get()){
            try {
                logger.info("尝试订阅公有TOPIC！");
                init();
            }catch (Exception e){
                e.printStackTrace();
                logger.info("公有TOPIC订阅失败！将在"+sleepTime/1000+"秒后进行重新尝试……");
                try {
                    Thread.sleep(sleepTime);
                    sleepTime+=5000;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        logger.info("公有TOPIC订阅成功！");
    }
    
    protected static void init() throws Exception {
        if(!INIT_LOCK.get()) {
            synchronized (ClientManage.class) {  
                if(!INIT_LOCK.get()) {
                    // Guarded by task being null, so a failed attempt's hook and scheduler are not
                    // created again on the next try.
                    if(task == null) {
                        Runtime.getRuntime().addShutdownHook(new Thread() {
                            @Override
                            public void run() {
                                exit();
                            }
                        });
                        task = new ThreadPoolTaskScheduler();
                        task.setThreadNamePrefix("ws-clientManege-heartbeat-");
                        task.initialize();
                    }
                    
                    WS_ENDPOINT_URL = PropertiesValue.websocketIp.contains("://")?
                    					"ws:" + PropertiesValue.websocketIp.substring(PropertiesValue.websocketIp.indexOf("/"))
                    					:"ws://" + PropertiesValue.websocketIp;
                    WS_ENDPOINT_URL += "/" + PropertiesValue.websocketEndpoint;
                    try {
                        // reConnect true lets this first session reconnect by itself after later
                        // transport errors.
                        runStompClient(true);
                        INIT_LOCK.set(true);
                    }catch (Exception e){
                        e.printStackTrace();
                        // Wraps the cause so run can log it and retry. The shutdown hook and
                        // scheduler created above are kept for the next try.
                        throw new Exception(new SDKException(SDKCode.INITERROR.getCode(),e.getMessage()));
                    }
                }
            }
        }
    }

    private static void runStompClient(boolean reConnect) throws ExecutionException, InterruptedException {
        // afterConnected sets the handler's flag to true, so a false flag lasts only while the
        // connection has not completed.
        ListenableFuture<StompSession> f = doConnect(WS_ENDPOINT_URL,new MyHandler(reConnect));
        // Blocks until the STOMP handshake finishes or fails.
        stompSession = f.get();
        // With auto-receipt on, Spring adds a receipt header to frames such as SUBSCRIBE and
        // DISCONNECT, and doConnect limits the wait for each receipt to 300 ms.
        stompSession.setAutoReceipt(true);
        // Subscribe to greetings
        subscribeGreetings(stompSession);
    }

    protected static void sendAck(String content) {
        // Sends an ACK frame whose id is content on the current session.
        stompSession .acknowledge(content,true);
    }

    /**订阅服务端topic，对服务端发出的topic进行处理
     * @param stompSession
     */
    private static void subscribeGreetings(StompSession stompSession) {
        stompSession.subscribe(WS_PUBLIC_TOPIC, new StompFrameHandler() {

            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                // Payloads arrive as raw bytes and are decoded as UTF-8 in handleFrame.
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                try {
                    WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
                    String recv = new String((byte[]) o, "UTF-8");
                    logger.info("接收到服务端指令："+recv);

                    // "42:STOP_SUB:/topic/a" yields id 42, command STOP_SUB and topic /topic/a; a
                    // frame with too few parts throws ArrayIndexOutOfBoundsException, which the
                    // catch below prints.
                    String[] contents = recv.split(":");
                    String cmdId=contents[0];
                    String cmd = contents[1];
                    AllerioSDKVo allerioSDKVo =new AllerioSDKVo();
                    if ("STOP_SUB".equals(cmd)){
                        String topic = contents[2];
                        String subscriptionId = webSocketConnection.getSubscriptionId(topic);
                        // Only a topic with a non-blank subscription id is unsubscribed, and only
                        // then is OK set for the log line below.
                        if(StringUtils.isNotBlank(subscriptionId)){
                            webSocketConnection.unsubscribe(topic);
                            allerioSDKVo.setMessage("OK");
                        }
                    }else if ("RESTART_SUB".equals(cmd)){

                    }else if ("START_SUB".equals(cmd)){
                        String topic = contents[2];
                        ConcurrentHashMap<String, WebSocketConnection.WebSocketInstance> webSocketInstanceMap =  webSocketConnection.getWebSocketInstanceMap();
                        // Topics not in the instance map are ignored; a known one is rebuilt with
                        // its stored queue manager, queue and handler, and the topic is passed as
                        // the old topic.
                        if(webSocketInstanceMap.containsKey(topic)){
                            WebSocketConnection.WebSocketInstance webSocketInstance = webSocketInstanceMap.get(topic);
                            AllerioServiceTool allerioServiceTool = new AllerioServiceTool();
                            allerioServiceTool.buildTopicListener(webSocketInstance.getQmName(),webSocketInstance.getQueueName(),webSocketInstance.getMessageHandler(),topic);
                        }
                    }else if ("CHECK".equals(cmd)){
                        ConcurrentHashMap<String, WebSocketConnection.WebSocketInstance> webSocketInstanceMap =  webSocketConnection.getWebSocketInstanceMap();
                        PublicTopicVo publicTopicVo = new PublicTopicVo();
                        publicTopicVo.setCommondId(cmdId);
                        for( WebSocketConnection.WebSocketInstance webSocketInstance : webSocketInstanceMap.values()){
                            // Status 1 marks a topic with a subscription object and 2 one without.
                            publicTopicVo.addTopicInfo(webSocketInstance.getTopic(),webSocketInstance.getSubscription()!=null?1:2,webSocketInstance.getQmName(),webSocketInstance.getQueueName());
                        }
                        String publicTopicVoStr = JSONObject.toJSONString(publicTopicVo);
                        // A 6000-character report exceeds the 5000 limit and is compressed; either
                        // form is sent as the ACK id after the PUBLIC: prefix.
                        if(publicTopicVoStr.length()>ACK_COMPRESS_LIMIT){
                            publicTopicVoStr = GZIPUtils.compress(publicTopicVoStr);
                            logger.info("回传的check数据过大，进行压缩."+publicTopicVoStr);
                        }
                        stompSession .acknowledge("PUBLIC:" + publicTopicVoStr,true);
                        logger.info("响应服务端指令"+cmd+":\n"+JSONObject.toJSONString(publicTopicVo,true));
                    }
                    if(StringUtils.isNotBlank(allerioSDKVo.getMessage())) {
                        logger.info("响应服务端指令"+cmd+":\n"+ allerioSDKVo.toJson(true));
                    }
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }
        });
    }



    /**连接服务端的websocket端点
     * @param url
     * @param myHandler
     * @return
     */
    private static ListenableFuture<StompSession> doConnect(String url, MyHandler myHandler) {
        // Uses SockJS with only the WebSocket transport. Heartbeats of 5000 ms each way run on the
        // shared scheduler, and inbound frames have no practical size limit.
        Transport webSocketTransport = new WebSocketTransport(new StandardWebSocketClient());
        List<Transport> transports = Collections.singletonList(webSocketTransport);

        SockJsClient sockJsClient = new SockJsClient(transports);
        sockJsClient.setMessageCodec(new Jackson2SockJsMessageCodec());

        WebSocketStompClient stompClient = new WebSocketStompClient(sockJsClient);
        stompClient.setReceiptTimeLimit(300);
        stompClient.setDefaultHeartbeat(new long[]{5000, 5000});
        stompClient.setTaskScheduler(task);
        stompClient.setInboundMessageSizeLimit(Integer.MAX_VALUE);
        StompHeaders stompHeaders = new StompHeaders();
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        return stompClient.connect(url, headers,stompHeaders, myHandler);
    }

    /**
     * Stomp Client Handler
     */
    private static class MyHandler extends StompSessionHandlerAdapter {
        private boolean reConnect;
        private MyHandler(boolean reConnect){
            this.reConnect = reConnect;
        }
        @Override
        public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
            reConnect = true;
            String sessionid=stompSession.getSessionId();
            logger.info("Subscribing to greeting "+WS_PUBLIC_TOPIC+" using sessionid "+sessionid);
        }
        @Override
        public void handleTransportError(StompSession session, Throwable exception) {
            exception.printStackTrace();
            // Disconnects, ignoring errors, then retries every 5 s and does not return until a
            // reconnect succeeds; with reConnect false it does not retry.
            try {
                session.disconnect();
            }catch (Exception e){}
            boolean isConnected = false;
            System.out.println(reConnect);
            while (!isConnected && reConnect){
                try {
                    Thread.sleep(5000);
                    // A successful call stores a new session and subscribes it to the public topic
                    // again.
                    runStompClient(false);
                    isConnected = true;
                }catch (Exception e){
                }
            }
            if(isConnected&& reConnect){
                logger.info(WS_PUBLIC_TOPIC+" reconnect");
            }
        }
    }


}
