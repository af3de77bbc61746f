/*
 * Client-side SDK class that drives a message server over HTTP POST and reads JSON replies into
 * AllerioSDKResult. The first constructor call loads the properties, starts the receipt and config
 * helpers, and builds every endpoint URL and the default cluster into static fields that all
 * instances share. Session methods need connect to store a cid in cidCache; put, get and browse
 * then send that cid, and disconnect clears it. Compose methods skip connect and send the queue
 * manager name and the default cluster on each call. Read methods send an AckReceipt from a
 * finally block, and the listener methods subscribe and unsubscribe topics through the
 * WebSocketConnection singleton.
 */
package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.BusinessType;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.constant.XmlUtil;
import com.allerio.sdk.domain.AckReceipt;
import com.allerio.sdk.domain.Cluster;
import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.AllerioSDKVo;
import com.allerio.sdk.domain.MessageEntity;
import com.allerio.sdk.exception.SDKCode;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesService;
import com.allerio.sdk.properties.PropertiesValue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance keeps its own connection id in cidCache, so two instances can hold two separate
 * sessions. The URLs and DEFAULT_CLUSTER are static, so every instance uses the values that the
 * first finished constructor built.
 */
public class TestAllerioServiceTool {

	//volatile多线程可见性和禁止重排序
    public volatile String cidCache;

    /**
     * Server address taken from PropertiesValue.serverIp during setup. Every HTTP endpoint except
     * the topic endpoint starts with it.
     */
    private static String urlPrefix = null;

    private static String ipRegex = "^((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))$";

    //URL相关
    private static String CONNECT_URL = null;
    /**
     * Each endpoint field is null until the first constructor call finishes setup. After that it
     * stays fixed for the life of the class.
     */
    private static String DISCONNECT_URL = null;
    private static String PUTMSG_URL = null;
    private static String PUTMSGWITHID_URL = null;
    private static String GETMSG_URL = null;
    private static String GETMSGBYID_URL = null;
    private static String BROWSEMSG_URL = null;
    private static String BROWSEMSGBYID_URL = null;

    /**
     * Built during setup from the cluster type name and retry count in the properties. connect
     * falls back to it when the cluster argument is null, and every compose method attaches it to
     * the request.
     */
    public static Cluster DEFAULT_CLUSTER;

    /**
     * Built from the websocket host and port rather than urlPrefix, with a fixed http scheme, so
     * it can point at a different server from the other endpoints.
     */
    private static String BUILDTOPICURL = null;

    /**
     * Compose endpoints identify the caller by queue manager name and cluster on each request, not
     * by a cid from connect.
     */
    private static String COMPOSEPUTMSG_URL = null;
    private static String COMPOSEPUTMSGWITHID_URL = null;
    private static String COMPOSEGETMSG_URL = null;
    private static String COMPOSEGETMSGBYID_URL = null;

    /**
     * Combined endpoints that store a message and read one back in a single request.
     */
    private static String COMPOSEPUTANDGETMSG_URL = null;
    private static String COMPOSEPUTWITHIDANDGETMSG_URL = null;

    //初始化标志
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();


    //SDK开始使用之前初始化
    public TestAllerioServiceTool() {
        // The lock is AllerioServiceTool.class rather than this class, so this setup runs one at a
        // time with any other code that holds that monitor. The inner check stops a second thread
        // that was waiting on the lock from rebuilding the URLs.
        if(!INIT_LOCK.get()){
            // Checking the flag before locking lets later constructor calls skip the monitor
            // entirely once setup is done.
            synchronized (AllerioServiceTool .class){
                if(!INIT_LOCK.get()){
                    //初始化配置文件
                    PropertiesService.initProperties();
                    //初始化回执接口
                    ClientAckManage.init();
                    //初始化配置
                    Init.initConfig();
                    //初始化URL前缀
                    urlPrefix = PropertiesValue.serverIp;

                    CONNECT_URL = urlPrefix+"/allerioServer/serverConnectTest";	//获取cid
                    DISCONNECT_URL = urlPrefix+"/allerioServer/clientDisconnectTest";								
                    //发送消息
                    PUTMSG_URL = urlPrefix+"/allerioServer/serverPutMsgTest";  
                    //按消息id发送消息
                    PUTMSGWITHID_URL = urlPrefix+"/allerioServer/serverPutMsgWithIdTest";
                    //取消息
                    GETMSG_URL = urlPrefix+"/allerioServer/serverGetMsgTest";
                    //根据消息id取消息 
                    GETMSGBYID_URL = urlPrefix+"/allerioServer/serverGetMsgByIdTest";
                    //浏览消息
                    BROWSEMSG_URL = urlPrefix+"/allerioServer/serverBrowseMsg";
                    //根据消息id浏览消息
                    BROWSEMSGBYID_URL = urlPrefix+"/allerioServer/serverBrowseMsgById";
                    //获取订阅主题地址
                    BUILDTOPICURL = "http://"+ PropertiesValue.websocketIp+":"+PropertiesValue.websocketPort+"/allerioServer/getTopicUrl";

                    //compose接口
                    COMPOSEPUTMSG_URL =urlPrefix+"/allerioServer/serverComposePutMsgTest";
                    COMPOSEPUTMSGWITHID_URL = urlPrefix+"/allerioServer/serverComposePutMsgWithIdTest";
                    COMPOSEGETMSG_URL = urlPrefix+"/allerioServer/serverComposeGetMsgTest";
                    COMPOSEGETMSGBYID_URL = urlPrefix+"/allerioServer/serverComposeGetMsgByIdTest";

                    //存取组合接口
                    COMPOSEPUTANDGETMSG_URL = urlPrefix+"/allerioServer/serverComposePutAndGetMsgTest";//先存再取
                    COMPOSEPUTWITHIDANDGETMSG_URL = urlPrefix+"/allerioServer/serverComposePutWithIdAndGetMsgTest";//先按id存，再取

                    //默认集群
                    DEFAULT_CLUSTER = new Cluster(Cluster.Type.valueOf(PropertiesValue.clusterType),PropertiesValue.clusterRetry);

                    // The flag is set only after every field above has been assigned, so a thread
                    // that sees true never reads a half-built URL. If any step above throws, the
                    // flag stays false and the next constructor call runs the whole setup again.
                    INIT_LOCK.set(true);
                }
            }

        }

    }

    /**
     * connect, disconnect, buildTopicListener and every compose method call this first. A client
     * key that is null, empty or only whitespace fails with PROPERTIES_KEY_MISSING before any
     * request is built. The put, get and browse methods skip this check and depend on cidCache
     * instead.
     */
    private void checkConfig() throws SDKException {
        if (StringUtils.isBlank(PropertiesValue.clientKey)) {
            throw new SDKException(SDKCode.PROPERTIES_KEY_MISSING);
        }

    }

    /**
     * 连接服务器
     * 建立客户端和Server之间的连接，返回客户端编号以作参数，以后的所有请求中都带上该参数，以保证客户端唯一性
     */
    public synchronized String connect(String queueManagerName) throws SDKException {
        // Uses the default cluster. Both overloads lock on this instance, so the nested call
        // re-enters a monitor the thread already holds.
        return connect(queueManagerName,DEFAULT_CLUSTER);
    }

    /**
     * One session per instance: when cidCache already has a value, the call fails with
     * CONNECTEXISTS and sends nothing. disconnect must clear the cid before another connect can
     * succeed.
     */
    public synchronized String connect(String queueManagerName, Cluster cluster) throws SDKException {
        if(null == cluster){
            cluster = DEFAULT_CLUSTER;
        }

        // Runs before the cidCache test, so a missing client key is reported even when a session
        // already exists.
        checkConfig();

        AllerioSDKVo params = new AllerioSDKVo();
        params.setCluster(cluster);
        params.setQueueManagerName(queueManagerName);

        if(StringUtils.isEmpty(cidCache)) {
            String cid = "";
            try {
                // An unsuccessful result is rethrown with the server's own code and message. A
                // successful result with null data fails with DATAEMPTY instead.
                String connJson = ClientHttpManage.sendPost(CONNECT_URL, params);
                AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
                if(!result.isSuccessful()){
                    throw new SDKException(result.getCode(), result.getMsg());
                }
                if(null == result.getData()){
                    throw new SDKException(SDKCode.DATAEMPTY);
                }
                // The data object is turned back into a string and parsed as a JSON map, and only
                // its cid entry is kept. If that entry is absent, cid is null, cidCache stays
                // empty, null is returned, and a later connect is still allowed.
                Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);
                cid = map.get("cid");
                cidCache = cid;
                return cid;
            } catch (SDKException e) {
                throw e;
            }
        }else{
            throw new SDKException(SDKCode.CONNECTEXISTS);
        }
    }

    /**
     * 断开连接
     */
    public synchronized String disconnect() throws SDKException {

        checkConfig();

        // With no cached cid there is no session to close, so the call fails with HAVENOCONNECT
        // without contacting the server.
        if (StringUtils.isNotEmpty(this.cidCache)) {

            try {
                AllerioSDKVo allerioSDKVo = new AllerioSDKVo();
                allerioSDKVo.setCid(cidCache);
                String returnStr = ClientHttpManage.sendPost(DISCONNECT_URL, allerioSDKVo);

                AllerioSDKResult result = JSON.parseObject(returnStr, AllerioSDKResult.class);

                // 服务端返回客户端已断开连接时也视为成功
                if (!result.isSuccessful() && !result.getCode().equals("SDK20211")) {
                    throw new SDKException(result.getCode(), result.getMsg());
                }
                //客户端断开连接时，要将缓存的cid也清空
                this.cidCache = null;
                // Success always returns the string 1. cidCache is cleared only on this path, so
                // when the server reports any other failure the cid stays cached and disconnect
                // can be called again.
                return "1";
            } catch (SDKException e) {
                throw e;
            }
        } else {
            throw new SDKException(SDKCode.HAVENOCONNECT);
        }
    }


    /**
     * 发送消息，返回消息id
     */
    @Deprecated
    public String putMsg(@Deprecated String cid, String channel, Object message) throws SDKException {
    	// The cid argument is ignored; the overload below sends the cid cached by connect.
    	return putMsg(channel, message);
    }
    
    
    @Deprecated
    public String putMsg(String channel, Object message) throws SDKException {
        // A cid from connect is required before anything else is checked. The client key is not
        // checked on this path.
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        // The message's toString decides emptiness, so a string of spaces counts as missing.
        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }


        //将bean转换为xml String
        String messStr = null ;
        // EsbEntry beans are serialized to XML, and any other value is cast to String. A value
        // that is neither type passes the blank check above and then fails here with a
        // ClassCastException.
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setMessage(messStr);
        param.setCid(this.cidCache);

        try {
            String resultJson = ClientHttpManage.sendPost(PUTMSG_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            // A failed result and a successful one without data both raise an SDKException that
            // carries the server's code and message.
            if (!result.isSuccessful() || null == result.getData()) {
                throw new SDKException(result.getCode(), result.getMsg());
            }

            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // Returns null when the data map has no messageId entry.
            return map.get("messageId");
        } catch (SDKException e) {
            throw e;
        }

    }

    /**
     * 按指定消息id发送消息
     */
    @Deprecated
    public boolean putMsgWithId(@Deprecated String cid, String channel, Object message, String messageId) throws SDKException {
    	// The cid argument is ignored in favour of cidCache.
    	return putMsgWithId(channel, message, messageId);
    }
    
    @Deprecated
    public boolean putMsgWithId(String channel, Object message, String messageId) throws SDKException {
        // Checks run in this order: cid, then message, then message id. The first one missing
        // decides which error code the caller sees.
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        // The message id is checked before the message is converted, so a blank id fails before
        // any XML work.
        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        //将bean转换为xml String
        String messStr = null ;
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setMessage(messStr);
        param.setMessageId(messageId);
        param.setCid(this.cidCache);

        try {
            String resultJson = ClientHttpManage.sendPost(PUTMSGWITHID_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            //返回失败或data为空时抛出异常
            if (!result.isSuccessful() || null == result.getData()) {
                throw new SDKException(result.getCode(), result.getMsg());
            }

        } catch (SDKException e) {
            throw e;
        }
        // Returns true only when the server reports success with non-null data; the content of the
        // data is not read.
        return true ;
    }
    /**
     * 取消息
     */
    @Deprecated
    public MessageEntity getMsg(@Deprecated String cid, String channel,int waitInterval) throws SDKException {
    	// The cid argument is ignored in favour of cidCache.
    	return getMsg(channel, waitInterval);
    }

    /**
     * Reads one message from the channel and passes waitInterval to the server unchanged. Once the
     * cid check passes, a receipt reporting the outcome is sent whether the read succeeds or
     * fails.
     */
    @Deprecated
    public MessageEntity getMsg(String channel,int waitInterval) throws SDKException {
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setCid(this.cidCache);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        // Stays empty if sendPost throws before a result is parsed, and the receipt is still sent
        // with that empty value.
        String operation_identification = "";
        try {
            String resultJson = ClientHttpManage.sendPost(GETMSG_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);
            // Read before the success check, so a failed read still reports the server's operation
            // id in its receipt.
            operation_identification = result.getOperation_identification();

            if (!result.isSuccessful() || null == result.getData()) {
                throw new SDKException(result.getCode(), result.getMsg());
            }
            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);
            MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
            // The receipt turns to success only after the data map is parsed, so any earlier throw
            // leaves its status false.
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(map.get("messageId"));
            return messageEntity;
        } catch (SDKException e) {
            //抛出异常的时候需要将异常信息保存到回执中
            ackReceipt.setMsg(e.getMessage());
            // Only an SDKException records its message in the receipt. Any other exception skips
            // this block, but the finally below still runs.
            throw e;
        } finally {
            // Runs on every path past the cid check. It stamps the cached cid, the operation id
            // and the current time in milliseconds, then hands the receipt to ClientAckManage, so
            // each such call sends exactly one receipt.
            ackReceipt.setCid(this.cidCache);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            //发送回执
            ClientAckManage.sendACK(ackReceipt);
        }
    }


    /**
     * 根据消息id取消息
     */
    @Deprecated
    public MessageEntity getMsgById(@Deprecated String cid, String channel,int waitInterval,String messageId) throws SDKException {
    	// The cid argument is ignored in favour of cidCache.
    	return getMsgById(channel, waitInterval, messageId);
    }
    
    /**
     * Follows the same flow as getMsg but requires a message id, and its receipt is also tagged
     * GETMSG.
     */
    @Deprecated
    public MessageEntity getMsgById(String channel,int waitInterval,String messageId) throws SDKException {
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        // Checked after the cid and before the receipt is created, so a blank id sends no receipt.
        if(StringUtils.isBlank(messageId)){
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCid(this.cidCache);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";

        try {
            String resultJson = ClientHttpManage.sendPost(GETMSGBYID_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);
            operation_identification = result.getOperation_identification();
            if (!result.isSuccessful() || null == result.getData()) {
                throw new SDKException(result.getCode(), result.getMsg());
            }

            Map<String,String> data = JSONObject.parseObject(result.getData().toString(),Map.class);
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(data.get("messageId"));

            // The returned entity and the receipt both take the id the server returned, not the
            // messageId argument.
            return new MessageEntity(data.get("messageId"),data.get("message"),null);

        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        } finally {
            ackReceipt.setCid(this.cidCache);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }
    }

    /**
     * 浏览消息
     */
    @Deprecated
    public MessageEntity browseMsg(@Deprecated String cid, String channel,int waitInterval) throws SDKException {
    	// The cid argument is ignored in favour of cidCache.
    	return browseMsg(channel, waitInterval);
    }
    
    /**
     * Unlike getMsg, browsing creates no receipt. A failed browse only throws and leaves nothing
     * else behind.
     */
    public MessageEntity browseMsg(String channel,int waitInterval) throws SDKException {
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setCid(this.cidCache);

        try {
            String resultJson = ClientHttpManage.sendPost(BROWSEMSG_URL, param);
            AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);

            if (!result.isSuccessful() || null == result.getData()) {
                throw new SDKException(result.getCode(), result.getMsg());
            }

            Map<String,String> data = JSONObject.parseObject(result.getData().toString(),Map.class);
            // A missing messageId or message entry in the data becomes a null field in the
            // returned entity.
            return new MessageEntity(data.get("messageId"),data.get("message"),null);
        } catch (SDKException e) {
            throw e;
        }

    }

    /**
     * 根据消息id浏览消息
     */
    @Deprecated
    public MessageEntity browseMsgById(@Deprecated String cid, String channel,int waitInterval,String messageId) throws SDKException {
    	// The cid argument is ignored in favour of cidCache.
    	return browseMsgById(channel, waitInterval, messageId);
    }
    
    /**
     * Checks the cid and then the message id, like getMsgById, but like browseMsg it sends no
     * receipt.
     */
    public MessageEntity browseMsgById(String channel,int waitInterval,String messageId) throws SDKException {
        if (StringUtils.isBlank(this.cidCache)) {
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }

        if(StringUtils.isBlank(messageId)){
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCid(this.cidCache);

        try {
            String resultJson = ClientHttpManage.sendPost(BROWSEMSGBYID_URL, param);
            AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);
            //判断返回是否成功以及data是否为空
            if (!allerioSDKResult.isSuccessful() || null == allerioSDKResult.getData()) {
                throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
            }

            Map<String,String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(),Map.class);

            return new MessageEntity(data.get("messageId"),data.get("message"),null);

        } catch (SDKException e) {
            throw e;
        }

    }
    
    
    /**
     * 开启一个监听器
     */
    @Deprecated
    public String buildTopicListener(String queueManageName, String queueName, @Deprecated String systemCode, MessageHandler messageHandler) throws SDKException{
    	// systemCode is dropped and not sent to the server.
    	return buildTopicListener(queueManageName, queueName, messageHandler);
    }
    public String buildTopicListener(String queueManageName,String queueName,MessageHandler messageHandler) throws SDKException{
    	// Public entry point; it always passes a null oldTopic, so this path builds a new
    	// listener.
    	return buildTopicListener(queueManageName, queueName, messageHandler, null);
    }

    /**
     * oldTopic goes into the request exactly as given. The two public overloads always pass null
     * here.
     */
    protected String buildTopicListener(String queueManageName,String queueName,MessageHandler messageHandler, String oldTopic) throws SDKException{

        checkConfig();
        // starts the /topic/public session (ClientManage) that sends the listeners' acks
        AllerioServiceTopicTool.getInstance();
        // Fetched before the HTTP call, so the websocket singleton already exists even if the
        // server then rejects the request.
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();

        AllerioSDKVo params = new AllerioSDKVo();
        params.setQueueManagerName(queueManageName);
        params.setQueueName(queueName);
        params.setOldTopic(oldTopic);
        
        // Goes to the websocket host and port rather than urlPrefix, and sends no cid from
        // cidCache; the cid comes back in the reply.
        String retJson = ClientHttpManage.sendPost(BUILDTOPICURL , params);
        AllerioSDKResult result = JSONObject.parseObject(retJson, AllerioSDKResult.class);
        if(!result.isSuccessful()){
            throw new SDKException(result.getCode(), result.getMsg());
        }else{
            // topicUrl and cid are read straight from the result data. Either can be null, and
            // both are passed to subscribeGreetings as they are.
            String topic = null == result.getData("topicUrl") ? null : result.getData("topicUrl").toString();
            String cid = null == result.getData("cid") ? null : result.getData("cid").toString();
            webSocketConnection.subscribeGreetings(topic,messageHandler, cid);

            // 存缓存
            webSocketConnection.saveTopic(queueManageName, queueName, topic);
            // The topic is cached under the queue manager and queue names after subscribing.
            // destroyTopicListener(queueManageName, queueName) and getTopicByQueue later look it
            // up under those names.
            return topic;

        }

    }

    /**
     * 停止监听器
     */
    public void destroyTopicListener(String queueManageName,String queueName) throws SDKException{
        // Looks up every topic cached for this queue manager and queue pair, and fails with
        // WEBSOCKER_NOSUB_ERROR when the list is null or empty.
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
        List<String> topicByQueue = webSocketConnection.getTopicByQueue(queueManageName, queueName);
        // 判空
        if(null == topicByQueue || topicByQueue.isEmpty())
            throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
        // Becomes true as soon as any unsubscribe returns without throwing, and failures on the
        // other topics are swallowed. For example, with cached topics a and b where only b
        // unsubscribes, the call still returns normally.
        boolean result = false;
        for(String topic : topicByQueue) {
            try {
                webSocketConnection.unsubscribe(topic);
                result = true;
            } catch (Exception e) {
            }
        }

        // Fails only when every unsubscribe attempt threw.
        if(!result){
            throw new SDKException(SDKCode.WEBSOCKER_NOSUB_ERROR);
        }
    }

    /**
     * 停止监听器
     */
    public void destroyTopicListener(String topic) throws SDKException{
        // Unsubscribes one topic directly, so any exception from unsubscribe reaches the caller,
        // unlike the queue-based overload.
        WebSocketConnection webSocketConnection = WebSocketConnection.getInstance();
        webSocketConnection.unsubscribe(topic);
    }

    /**
     * Returns whatever the singleton holds for the pair, which can be null or empty when nothing
     * was subscribed.
     */
    public List<String> getTopicByQueue(String queueManageName, String queueName){
        return WebSocketConnection.getInstance().getTopicByQueue(queueManageName, queueName);
    }


    /**
     * composePutMsg
     *
     * @return java.lang.String
     **/
    public String composePutMsg(String queueManagerName,String channel,Object message) throws SDKException {

        // No connect is needed. The queue manager name and the default cluster travel with the
        // request in place of a cid.
        checkConfig();

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        //将bean转换为xml String
        String messStr = null ;
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setMessage(messStr);
        //带默认的集群信息
        param.setCluster(DEFAULT_CLUSTER);

        try {
            String connJson = ClientHttpManage.sendPost(COMPOSEPUTMSG_URL,param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            if(!result.isSuccessful()){
                throw new SDKException(result.getCode(), result.getMsg());
            }

            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // Returns the messageId the server assigned, or null if the data map has no such
            // entry.
            return map.get("messageId");
        } catch (SDKException e) {
            throw e;
        }

    }
    /**
     * composePutMsgWithId
     */
    public Boolean composePutMsgWithId(String queueManagerName, String channel, Object message, String messageId) throws SDKException {

        // Checks the client key, then the message, then the message id, so the first missing one
        // decides the error.
        checkConfig();

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        //将bean转换为xml String
        String messStr = null ;
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setMessage(messStr);
        param.setMessageId(messageId);
        param.setCluster(DEFAULT_CLUSTER);

        try {
            String connJson = ClientHttpManage.sendPost(COMPOSEPUTMSGWITHID_URL,param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            if(!result.isSuccessful()){
                throw new SDKException(result.getCode(), result.getMsg());
            }
        } catch (SDKException e) {
            throw e;
        }
        // Returns Boolean true once the server reports success; the reply's data is not read.
        return true;
    }
    /**
     * ComposeGetMsg
     *
     * @return com.allerio.sdk.domain.MessageEntity
     **/
    public MessageEntity composeGetMsg(String queueManagerName, String channel,int waitInterval) throws SDKException {

        // No connect is needed. The cid used in the receipt comes from the reply rather than
        // cidCache.
        checkConfig();

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setCluster(DEFAULT_CLUSTER);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";
        // Starts empty, so when the request or its result fails, the receipt is sent with an empty
        // cid rather than a cached one.
        String cid = "";
        try {
            String connJson = ClientHttpManage.sendPost(COMPOSEGETMSG_URL , param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            operation_identification = result.getOperation_identification();

            if(!result.isSuccessful() || null == result.getData()){
                throw new SDKException(result.getCode(), result.getMsg());
            }

            //同时拿到cid和消息
            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // The compose reply carries its own cid next to the message. It is used only for the
            // receipt and is never stored in cidCache.
            cid = map.get("cid");
            MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(map.get("messageId"));

            return messageEntity;
        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        }finally {
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }

    }

    /**
     * ComposeGetMsgById
     *
     * @return com.allerio.sdk.domain.MessageEntity
     **/
    public MessageEntity composeGetMsgById(String queueManagerName, String channel,int waitInterval,String messageId) throws SDKException {

        // Checks the client key before the message id, so a missing key is reported first.
        checkConfig();

        if(StringUtils.isBlank(messageId)){
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setCluster(DEFAULT_CLUSTER);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";
        String cid = "";
        try {
            String connJson = ClientHttpManage.sendPost(COMPOSEGETMSGBYID_URL , param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            operation_identification = result.getOperation_identification();

            if(!result.isSuccessful() || null == result.getData()){
                throw new SDKException(result.getCode(), result.getMsg());
            }

            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // As in composeGetMsg, the reply's cid goes only into the receipt.
            cid = map.get("cid");
            MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(map.get("messageId"));

            return messageEntity;

        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        }finally {
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }

    }

    /**
     * 依次存读消息的接口
     */
    public MessageEntity composePutAndGetMsg(String queueManagerName, String channel, int waitInterval, Object message) throws SDKException {
        // Stores the message and reads one back in a single request. The receipt is tagged GETMSG,
        // the same as plain reads, and reports the message the server returned.
        checkConfig();

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        //将bean转换为xml String
        String messStr = null ;
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }


        AllerioSDKVo param = new AllerioSDKVo();
        param.setMessage(messStr);
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setCluster(DEFAULT_CLUSTER);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";
        String cid = "";
        try {
            // The whole store-and-read happens in this one POST, so a failure in either part shows
            // up as a single unsuccessful result.
            String connJson = ClientHttpManage.sendPost(COMPOSEPUTANDGETMSG_URL , param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            operation_identification = result.getOperation_identification();

            if(!result.isSuccessful() || null == result.getData()){
                throw new SDKException(result.getCode(), result.getMsg());
            }
            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // The cid from the reply is kept only for the receipt written in the finally block.
            cid = map.get("cid");
            MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(map.get("messageId"));

            return messageEntity;
        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        }finally {
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }
    }



    /**
     * 按消息id存入后再读取消息的接口
     */
    public MessageEntity composePutWithIdAndGetMsg(String queueManagerName, String channel, int waitInterval, Object message, String messageId) throws SDKException {
        // Like composePutAndGetMsg, but the caller fixes the stored message's id. A blank message
        // is reported before a blank id.
        checkConfig();

        if (null == message || StringUtils.isBlank(message.toString())) {
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }

        if (StringUtils.isBlank(messageId)) {
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }

        //将bean转换为xml String
        String messStr = null ;
        if(message instanceof EsbEntry){
            messStr = XmlUtil.esbEntryBeanToXml((EsbEntry)message,EsbEntry.class);
        }else{
            messStr =  (String)message;
        }


        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setMessageId(messageId);
        param.setMessage(messStr);
        param.setCluster(DEFAULT_CLUSTER);

        //新建回执
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";
        String cid = "";
        try {
            // A single POST both stores the message under messageId and reads a message back.
            String connJson = ClientHttpManage.sendPost(COMPOSEPUTWITHIDANDGETMSG_URL, param);
            AllerioSDKResult result = JSON.parseObject(connJson, AllerioSDKResult.class);
            operation_identification = result.getOperation_identification();

            if(!result.isSuccessful() || null == result.getData()){
                throw new SDKException(result.getCode(), result.getMsg());
            }
            Map<String,String> map = JSONObject.parseObject(result.getData().toString(),Map.class);

            // The returned entity takes the id from the reply, which the code does not compare
            // with the messageId argument.
            cid = map.get("cid");
            MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
            ackReceipt.setStatus(true);
            ackReceipt.setMsgId(map.get("messageId"));

            return messageEntity;
        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        }finally {
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }
    }

}
