/*
 * Subscribes a caller's MessageHandler to the topic for a queue manager and queue. It posts the
 * pair to the server's getTopicUrl address and reads back a topic and client id. It then
 * subscribes through WebSocketConnection and records the topic under the queue so it can later be
 * listed or unsubscribed. The first instance built runs a one-time setup: it loads properties,
 * starts the ack sender, queues the public-topic subscriber ClientManage on a one-thread executor
 * and builds the topic URL. Instances come from getInstance, and all subscription state lives in
 * WebSocketConnection.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AllerioServiceTopicTool{

    private static AllerioServiceTopicTool allerioServiceTopicTool;

    /**
     * One core and one maximum thread over an unbounded queue, so submitted tasks run one after
     * another on a single thread; the zero keep-alive never applies because no thread exceeds the
     * core size.
     */
    private final int corePoolSize = 1;
    private final int maximumPoolSize = 1;
    private final long keepAliveTime = 0L;

    /**
     * 创建线程将执行器对象作为消息监听线程
     */
    private final ExecutorService topicListenerService = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
            keepAliveTime, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(),
            Executors.defaultThreadFactory());

    private static String BUILDTOPICURL = null;

    /**
     * Becomes true only after every setup step has returned; if one throws, it stays false and the
     * next constructor call repeats the setup.
     */
    private static AtomicBoolean INIT_LOCK =new AtomicBoolean();

    public static AllerioServiceTopicTool getInstance(){
        if(allerioServiceTopicTool==null){
            synchronized (AllerioServiceTopicTool.class) {
                allerioServiceTopicTool = new AllerioServiceTopicTool();
            }
        }
        return allerioServiceTopicTool;
    }

    /**
     * 获取配置 完成公有topic订阅
     */
    private AllerioServiceTopicTool(){
        // Checked both before and inside the lock so that concurrent first calls run the setup
        // once.
        if(!INIT_LOCK.get()) {
            // This locks AllerioServiceTool.class, a different class from this one.
            synchronized (AllerioServiceTool.class) {
                if(!INIT_LOCK.get()) {
                    // Properties load first because the following steps read the server and
                    // websocket addresses from PropertiesValue.
                    PropertiesService.initProperties();
                    ClientAckManage.init();
                    // Returns at once; ClientManage keeps retrying the public-topic subscription
                    // on the executor thread.
                    topicListenerService.execute(new ClientManage());
                    Init.initConfig();
                    // For example, websocketIp "host:8080" gives
                    // "host:8080/allerioServer/getTopicUrl".
                    BUILDTOPICURL = PropertiesValue.websocketIp + "/allerioServer/getTopicUrl";
                    INIT_LOCK.set(true);
                }
            }
        }
    }

    /**
     * @Deprecated
     * @param queueManageName
     * @param queueName
     * @param systemCode 此参数已不起作用。
     * @param messageHandler
     * @return
     * @throws SDKException
     */
    @Deprecated
    public String buildTopicListener(String queueManageName, String queueName,@Deprecated String systemCode, MessageHandler messageHandler) throws SDKException{
        // systemCode is ignored; the call is the same as the three-argument form.
        return buildTopicListener(queueManageName,queueName,messageHandler);
    }

    /**
     * @param queueManageName
     * @param queueName
     * @param messageHandler
     * @return
     * @throws SDKException
     */
    public String buildTopicListener(String queueManageName, String queueName,MessageHandler messageHandler) throws SDKException{
        // Same as the four-argument form with a null old topic.
        return buildTopicListener(queueManageName,queueName,messageHandler,null);
    }

    /**
     * 为某一个队列订阅消息
     * @param queueManageName 队列管理器
     * @param queueName 队列名称
     * @param messageHandler 消息处理句柄
     * @return topic 订阅地址
     */
    protected String buildTopicListener(String queueManageName, String queueName,MessageHandler messageHandler,String oldTopic) throws SDKException {
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
        AllerioSDKVo params = new AllerioSDKVo();
        params.setQueueManagerName(queueManageName);
        params.setQueueName(queueName);
        params.setOldTopic(oldTopic);
        String retJson = ClientHttpManage.sendPost(BUILDTOPICURL, params);
        AllerioSDKResult result = JSONObject.parseObject(retJson, AllerioSDKResult.class);
        if (!result.isSuccessful()) {
            throw new SDKException(result.getCode(), result.getMsg());
        }
        String topic = result.getData("topicUrl")==null?null:result.getData("topicUrl").toString();
        String cid = result.getData("cid")==null?null:result.getData("cid").toString();
        webSocketConnection.subscribeGreetings(topic, messageHandler,cid);
        webSocketConnection.saveTopic(queueManageName, queueName, topic);
        return topic;
    }
    /**
     * 销毁topic，取消订阅消息
     * @param queueManageName 队列管理器
     * @param queueName 队列名称
     */
    public void destroyTopicListener(String queueManageName, String queueName) throws SDKException {
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
        List<String> topicList = webSocketConnection.getTopicByQueue(queueManageName, queueName);
        // A null or empty list and a loop in which every unsubscribe threw both end in
        // WEBSOCKER_NOSUB_ERROR; one success is enough, so with three topics of which two fail the
        // method returns normally.
        if(topicList!=null&&!topicList.isEmpty()) {
            boolean result = false;
            for(String topic:topicList){
                // An exception from one topic is swallowed so the remaining topics are still
                // tried.
                try {
                    webSocketConnection.unsubscribe(topic);
                    result = true;
                }catch (Exception e){
                }
            }
            if(!result) throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
        }else {
            throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
        }
    }

    /**
     * 销毁topic，取消订阅消息
     * @param topic 订阅地址
     */
    public void destroyTopicListener(String topic) throws SDKException {
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
        // Exceptions from the unsubscribe reach the caller unchanged.
        webSocketConnection.unsubscribe(topic);
    }

    /**
     * 获取队列下的topic（方便进行topic取消）
     * @param queueManageName
     * @param queueName
     * @return topic-》list
     */
    public List<String> getTopicByQueue(String queueManageName, String queueName) {
        return WebSocketConnection.getInstance().getTopicByQueue(queueManageName,queueName);
    }

}
