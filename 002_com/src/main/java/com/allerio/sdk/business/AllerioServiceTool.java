/*
 * Client-side facade that talks to a message-queue server over HTTP POST, sending an AllerioSDKVo
 * request and reading back a JSON AllerioSDKResult. The first constructor call in the JVM loads
 * properties, prepares the ack-receipt and config helpers, and builds every endpoint URL plus the
 * shared default cluster, all held in statics. The connection-based methods (putMsg, getMsg,
 * browse) need a connection id that connect stores in cidCache and disconnect clears. The compose
 * methods send the queue manager name and default cluster on every call instead of a connection
 * id. The get-style methods report each outcome to ClientAckManage as an AckReceipt, and the
 * topic-listener methods hand off to the AllerioServiceTopicTool singleton.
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
 * 
 * Allerio SDK 集成用户方法
 * 一、获得EwellServiceTool对象
 * 二、使用connect
 * 三、使用putMsg 或者 getMsg 获取监听主题
 * 四、销毁监听主题，销毁调用。客户断开disconnect.
 */
public class AllerioServiceTool{
    /**
     * Connection id returned by connect; empty or null means not connected. It is per instance
     * while the URLs are static. It is volatile so that the unsynchronized put/get/browse methods
     * see the value written by the synchronized connect and disconnect.
     */
    public volatile String cidCache;
    /**
     * Taken from PropertiesValue.serverIp during the one-time initialization in the constructor.
     */
    private static String urlPrefix = null;
    /**
     * Built once from the clusterType and clusterRetry properties and shared by every instance. It
     * is null until the first constructor finishes, and it is sent with connect and with every
     * compose request.
     */
    public static Cluster DEFAULT_CLUSTER;
    /**
     * Endpoint URLs stay null until the first constructor completes. Every method that uses them
     * is an instance method, so an object must have been built first.
     */
    private static String CONNECT_URL  = null;
    private static String DISCONNECT_URL  = null;
    private static String PUTMSG_URL  = null;
    private static String PUTMSGWITHID_URL  = null;
    private static String GETMSG_URL  = null;
    private static String GETMSGBYID_URL  = null;
    private static String BROWSEMSG_URL  = null;
    private static String BROWSEMSGBYID_URL  = null;

    /**
     * Endpoints for the compose calls, which carry queue manager name and cluster instead of a
     * connection id.
     */
    private static String COMPOSEPUTMSG_URL = null;
    private static String COMPOSEPUTMSGWITHID_URL = null;
    private static String COMPOSEGETMSG_URL = null;
    private static String COMPOSEGETMSGBYID_URL = null;
    private static String COMPOSEPUTANDGETMSG_URL = null;
    private static String COMPOSEPUTWITHIDANDGETMSG_URL = null;

    /**
     * Stays false until all statics below are assigned. It is set last, so a thread that reads
     * true on the fast path finds the URLs and DEFAULT_CLUSTER already in place.
     */
    private static AtomicBoolean INIT_LOCK = new AtomicBoolean();

    /**
     * Double-checked initialization: the static setup runs at most once successfully per class
     * loader, however many instances are created or threads race here.
     */
    public AllerioServiceTool() {
        // Fast path: once initialization has finished, later constructions skip the class lock
        // entirely.
        if(!INIT_LOCK.get()){
            synchronized(AllerioServiceTool.class){
                // Checked again under the lock because another thread may have finished
                // initialization while this one waited to enter.
                if(!INIT_LOCK.get()){
                    //加载properties配置文件
                    PropertiesService.initProperties();
                    //ackReceipt回执初始化
                    ClientAckManage.init();
                    //特有属性初始化
                    Init.initConfig();
                    // Each URL is the prefix with a fixed path appended by plain concatenation, so
                    // the configured server address must not end in a slash or the paths get a
                    // doubled one.
                    urlPrefix = PropertiesValue.serverIp;
                    CONNECT_URL  = urlPrefix + "/allerioServer/serverConnect";
                    DISCONNECT_URL  = urlPrefix + "/allerioServer/clientDisconnect";
                    PUTMSG_URL  = urlPrefix + "/allerioServer/serverPutMsg";
                    PUTMSGWITHID_URL  = urlPrefix + "/allerioServer/serverPutMsgWithId";
                    GETMSG_URL  = urlPrefix + "/allerioServer/serverGetMsg";
                    GETMSGBYID_URL  = urlPrefix + "/allerioServer/serverGetMsgById";
                    BROWSEMSG_URL  = urlPrefix + "/allerioServer/serverBrowseMsg";
                    BROWSEMSGBYID_URL  = urlPrefix + "/allerioServer/serverBrowseMsgById";

                    COMPOSEPUTMSG_URL = urlPrefix + "/allerioServer/serverComposePutMsg";
                    COMPOSEPUTMSGWITHID_URL = urlPrefix + "/allerioServer/serverComposePutMsgWithId";
                    COMPOSEGETMSG_URL = urlPrefix + "/allerioServer/serverComposeGetMsg";
                    COMPOSEGETMSGBYID_URL = urlPrefix + "/allerioServer/serverComposeGetMsgById";
                    COMPOSEPUTANDGETMSG_URL = urlPrefix + "/allerioServer/serverComposePutAndGetMsg";
                    COMPOSEPUTWITHIDANDGETMSG_URL = urlPrefix + "/allerioServer/serverComposePutWithIdAndGetMsg";

                    // Cluster.Type.valueOf throws IllegalArgumentException when clusterType
                    // matches no enum constant name. INIT_LOCK then stays false, so the next
                    // construction repeats the whole initialization.
                    DEFAULT_CLUSTER = new Cluster(Cluster.Type.valueOf(PropertiesValue.clusterType), PropertiesValue.clusterRetry);
                    //锁初始化
                    INIT_LOCK.set(true);
                }
            }
        }

    }

    /**
     * 初始化连接
     *
     * @param queueManagerName
     * @return cid
     * @throws SDKException
     */
    public synchronized String connect(String queueManagerName) throws SDKException {
        // The connect request carries only cluster and queue manager name; no connection id exists
        // yet.
        AllerioSDKVo params = new AllerioSDKVo();
        params.setCluster(DEFAULT_CLUSTER);
        params.setQueueManagerName(queueManagerName);
        // Only one live connection per instance. A second connect without disconnect fails with
        // CONNECTEXISTS, and synchronized stops two threads from both passing this check.
        if(StringUtils.isEmpty(cidCache)){
            String cid = "";
            try {
                // The response data is itself JSON; its "cid" entry becomes the connection id.
                String connJson = ClientHttpManage.sendPost(CONNECT_URL, params);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                if(result.isSuccessful()){
                    if(null != result.getData()){
                        // Data is turned back into text and parsed as a string map, so any nested
                        // values come back as their JSON text.
                        Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                        cid = map.get("cid");
                        // The cache is set only on a successful reply with data. On any failure it
                        // stays empty, so connect can simply be retried.
                        cidCache = cid;
                    }else{
                        // A success reply with no data is still treated as a failed connect.
                        throw new SDKException(SDKCode.DATAEMPTY);
                    }
                }else{
                    // The server's own code and message are passed on to the caller unchanged.
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
            return cid;
        }else{
            throw new SDKException(SDKCode.CONNECTEXISTS);
        }
    }

    /**
     * 断开连接操作
     *
     * @return 1
     * @throws SDKException
     */
    public synchronized String disconnect() throws SDKException {
        // Disconnect is only valid while a connection id is cached; otherwise it fails with
        // HAVENOCONNECT without calling the server.
        if(StringUtils.isNotEmpty(cidCache)){
            try {
                AllerioSDKVo allerioSDKVo = new AllerioSDKVo();
                allerioSDKVo.setCid(cidCache);
                String returnStr = ClientHttpManage.sendPost(DISCONNECT_URL, allerioSDKVo);
                AllerioSDKResult result = JSON.parseObject(returnStr, AllerioSDKResult.class);
                // A success reply and a reply carrying code "SDK20211" are handled the same way:
                // both clear the cache and return "1".
                if(result.isSuccessful() || result.getCode().equals("SDK20211")){
                    cidCache = null;
                    return "1";
                }else{
                    // On any other server error the cached id is kept, so the instance still
                    // counts as connected and a later connect fails with CONNECTEXISTS.
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }else{
            throw new SDKException(SDKCode.HAVENOCONNECT);
        }
    }

    /**
     * 向队列中写消息
     *
     * @param cid 取消该参数
     * @param channel 通道
     * @param message 消息
     * @return
     * @throws SDKException
     */
    @Deprecated
    public String putMsg(@Deprecated String cid, String channel, Object message) throws SDKException {
        // The cid argument is ignored; the cached connection id is used instead.
        return putMsg(channel, message);
    }

    /**
     * 向队列中写消息
     *
     * @param channel
     * @param message
     * @return  消息id
     * @throws SDKException
     */
    @Deprecated
    public String putMsg(String channel, Object message) throws SDKException {
        // Requires a prior successful connect; the check reads cidCache without locking.
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }
        // A null message, or one whose toString is blank, is rejected before any request is made.
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // An EsbEntry is converted to XML. Any other object is cast to String, so a type that
            // is neither fails here with ClassCastException.
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setMessage(messStr);
            param.setCid(cidCache);
            try {
                // On success the server's data holds the "messageId" it assigned to the stored
                // message, and that id is returned.
                String resultJson = ClientHttpManage.sendPost(PUTMSG_URL,param);
                AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);
                // Success with null data counts as a failure and throws with whatever code the
                // server sent.
                if(result.isSuccessful() && null != result.getData()){
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    return  map.get("messageId");
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }
    }

    /**
     * 向队列中写消息（带上消息id）
     * 
     * @param cid 取消该参数
     * @param channel
     * @param message
     * @param messageId
     * @return
     * @throws SDKException
     */
    @Deprecated
    public boolean putMsgWithId(@Deprecated  String cid,String channel, Object message, String messageId) throws SDKException {
        // The cid argument is dropped; the cached connection id is used.
        return putMsgWithId(channel, message, messageId);
    }

    /**
     * 向队列中写消息（带上消息id）
     *
     * @param channel
     * @param message
     * @param messageId
     * @return  true
     * @throws SDKException
     */
    @Deprecated
    public boolean putMsgWithId(String channel, Object message, String messageId) throws SDKException {
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // The message is validated first, so a call missing both message and id reports the
            // missing message.
            if(StringUtils.isBlank(messageId)){
                throw new SDKException(SDKCode.PARAMMSGIDMISSING);
            }
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setMessage(messStr);
            param.setMessageId(messageId);
            param.setCid(cidCache);
            try {
                String resultJson = ClientHttpManage.sendPost(PUTMSGWITHID_URL,param);
                AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);
                // Never returns false: the result is true or an SDKException.
                if(result.isSuccessful() && null != result.getData()){
                    return true;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }
    }

    /**
     * 阻塞方式，从队列中读消息
     * 
     * @param cid 取消该参数
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsg(@Deprecated String cid, String channel, int waitInterval) throws SDKException {
        // The cid argument is ignored in favour of cidCache.
        return getMsg(channel, waitInterval);
    }

    /**
     * 阻塞方式，从队列中读消息
     *
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsg(String channel, int waitInterval) throws SDKException {
        // Requires a prior connect; no receipt is sent when this check fails.
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }else{
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            // The wait interval is passed through unchanged in the request.
            param.setWaitInterval(waitInterval);
            param.setCid(cidCache);
            //---保证消息不丢失---增加回执逻辑
            AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
            // Stays empty if the POST throws before a response is parsed, so the receipt is then
            // sent without an operation identification.
            String operation_identification = "";
            try {
                String resultJson = ClientHttpManage.sendPost(GETMSG_URL,param);
                AllerioSDKResult result = JSON.parseObject(resultJson, AllerioSDKResult.class);
                // Read before the success check so that failure receipts also carry the server's
                // operation identification.
                operation_identification = result.getOperation_identification();
                if(result.isSuccessful() && null != result.getData()){
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
                    // The receipt is marked successful only once a message has actually been
                    // decoded from the reply.
                    ackReceipt.setStatus(true);
                    ackReceipt.setMsgId(map.get("messageId"));
                    return messageEntity;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                // Only SDKException lands here. Other runtime exceptions skip this step, but the
                // finally block still sends a receipt with status false and empty text.
                ackReceipt.setMsg(e.getMessage());
                throw e;
            }finally {
                // Filled in at the end so that every outcome, success or failure, sends exactly
                // one receipt per call, tagged with the connection id current at that moment.
                ackReceipt.setCid(cidCache);
                ackReceipt.setOperation_identification(operation_identification);
                ackReceipt.setAckDate(System.currentTimeMillis());
                // This runs after the return value or exception is set. If sendACK itself throws,
                // that exception reaches the caller instead of the message or the original error.
                ClientAckManage.sendACK(ackReceipt);
            }
        }
    }

    /**
     * 阻塞方式，从队列中读消息（带上消息id）
     *
     * @param cid 取消该参数
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsgById(@Deprecated String cid, String channel, int waitInterval, String messageId) throws SDKException {
        // The cid argument is ignored; the cached connection id is used.
        return getMsgById(channel, waitInterval, messageId);
    }

    /**
     * 阻塞方式，从队列中读消息（带上消息id）
     *
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity getMsgById(String channel, int waitInterval, String messageId) throws SDKException {
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }else{
            // Message id is checked only after the connection check, so a call that is not
            // connected reports the missing connection first.
            if(StringUtils.isBlank(messageId)){
                throw new SDKException(SDKCode.PARAMMSGIDMISSING);
            }
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setWaitInterval(waitInterval);
            param.setMessageId(messageId);
            param.setCid(cidCache);
            //---保证消息不丢失---增加回执逻辑
            AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
            String operation_identification = "";
            try {
                // Same receipt handling as getMsg, but the request also names the message id to
                // fetch.
                String resultJson = ClientHttpManage.sendPost(GETMSGBYID_URL,param);
                AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);
                operation_identification = allerioSDKResult.getOperation_identification();
                if(allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()){

                    Map<String,String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);
                    ackReceipt.setStatus(true);
                    ackReceipt.setMsgId(data.get("messageId"));
                    // The returned entity uses the id echoed by the server, not the messageId
                    // argument.
                    return new MessageEntity(data.get("messageId"),data.get("message"),null);
                }else{
                    throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
                }
            } catch (SDKException e) {
                ackReceipt.setMsg(e.getMessage());
                throw e;
            }finally {
                ackReceipt.setCid(cidCache);
                ackReceipt.setOperation_identification(operation_identification);
                ackReceipt.setAckDate(System.currentTimeMillis());
                ClientAckManage.sendACK(ackReceipt);
            }
        }
    }

    /**
     * sdk 接口，支持查询普通点对点消息和发布订阅消息
     * 阻塞方式，从队列中读消息
     *
     * @param cid
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity browseMsg(@Deprecated String cid, String channel, int waitInterval) throws SDKException {
        // The cid argument is ignored; the cached connection id is used.
        return browseMsg(channel, waitInterval);
    }

    /**
     * sdk 接口，支持查询普通点对点消息和发布订阅消息
     * 阻塞方式，从队列中读消息
     *
     * @param channel
     * @param waitInterval
     * @return
     * @throws SDKException
     */

    public MessageEntity browseMsg(String channel, int waitInterval) throws SDKException {
        // Unlike getMsg, browsing sends no ack receipt whatever the outcome.
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }else{
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setWaitInterval(waitInterval);
            param.setCid(cidCache);
            try {
                // The server's "messageId" and "message" data entries become the returned entity.
                String resultJson = ClientHttpManage.sendPost(BROWSEMSG_URL,param);
                AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);
                if(allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()){
                    Map<String,String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);
                    return new MessageEntity(data.get("messageId"),data.get("message"),null);
                }else{
                    throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }
    }

    /**
     * 阻塞方式，从队列中查询消息
     *
     * @param cid
     * @param channel
     * @param waitInterval
     * @param messageId
     * @return
     * @throws SDKException
     */
    @Deprecated
    public MessageEntity browseMsgById(@Deprecated String cid, String channel, int waitInterval, String messageId) throws SDKException {
        // The cid argument is ignored; the cached connection id is used.
        return browseMsgById(channel, waitInterval, messageId);
    }

    /**
     * 阻塞方式，从队列中读消息（带上消息id）
     *
     * @param channel
     * @param waitInterval
     * @param messageId
     * @return
     * @throws SDKException
     */

    public MessageEntity browseMsgById(String channel, int waitInterval, String messageId) throws SDKException {
        // Connection is checked first, then the message id, before any request.
        if(StringUtils.isBlank(cidCache)){
            throw new SDKException(SDKCode.PARAMCIDMISSING);
        }else{
            if(StringUtils.isBlank(messageId)){
                throw new SDKException(SDKCode.PARAMMSGIDMISSING);
            }
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setWaitInterval(waitInterval);
            param.setMessageId(messageId);
            param.setCid(cidCache);
            try {
                // No ack receipt is sent here either; only the get calls report receipts.
                String resultJson = ClientHttpManage.sendPost(BROWSEMSGBYID_URL,param);
                AllerioSDKResult allerioSDKResult = JSON.parseObject(resultJson, AllerioSDKResult.class);
                if(allerioSDKResult.isSuccessful() && null != allerioSDKResult.getData()){
                    Map<String,String> data = JSONObject.parseObject(allerioSDKResult.getData().toString(), Map.class);
                    return new MessageEntity(data.get("messageId"),data.get("message"),null);
                }else{
                    throw new SDKException(allerioSDKResult.getCode(), allerioSDKResult.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }
    }
    /**
     * TopicListener构建器
     *
     * @param queueManageName
     * @param queueName
     * @param systemCode
     * @param messageHandler
     * @return topic
     * @throws SDKException
     */
    @Deprecated
    public String buildTopicListener(String queueManageName, String queueName, @Deprecated String systemCode, MessageHandler messageHandler)
            throws SDKException {
        // systemCode is discarded.
        return buildTopicListener(queueManageName, queueName, messageHandler);
    }

     /**
      * TopicListener构建器
      *
      * @param queueManageName
      * @param queueName
      * @param messageHandler
      * @return topic
      * @throws SDKException
      */
    public String buildTopicListener(String queueManageName, String queueName,  MessageHandler messageHandler)
            throws SDKException {
        // Public callers always pass a null oldTopic.
        return buildTopicListener(queueManageName, queueName, messageHandler, null);
    }

    /**
     * TopicListener构建器（key-oldTopic。本参数为sdk相关方法调用，原则上不提供给用户）
     *
     * @param queueManageName
     * @param queueName
     * @param messageHandler
     * @param oldTopic
     * @return topic
     * @throws SDKException
     */
    protected String buildTopicListener(String queueManageName, String queueName,  MessageHandler messageHandler, String oldTopic)
            throws SDKException {
        // Listener state lives in the singleton topic tool, not in this instance, so listeners do
        // not depend on connect or cidCache.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        return allerioServiceTopicTool.buildTopicListener(queueManageName,queueName,messageHandler,oldTopic);
    }

    /**
     * 销毁指定监听器
     *
     * @param queueManageName
     * @param queueName
     * @throws SDKException
     */
    public void destroyTopicListener(String queueManageName, String queueName)
            throws SDKException{
        // Delegates to the shared topic tool, which looks the listener up by queue manager and
        // queue name.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        allerioServiceTopicTool.destroyTopicListener(queueManageName, queueName);
    }

    /**
     * 销毁指定监听器
     *
     * @param topic
     * @throws SDKException
     */
    public void destroyTopicListener(String topic)
            throws SDKException{
        // Delegates to the shared topic tool, which looks the listener up by the topic string.
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
            allerioServiceTopicTool.destroyTopicListener(topic);
    }

    /**
     * Returns whatever topics the shared topic tool holds for this queue manager and queue pair.
     */
    public List<String> getTopicByQueue(String queueManageName, String queueName) {
        AllerioServiceTopicTool allerioServiceTopicTool = AllerioServiceTopicTool.getInstance();
        return allerioServiceTopicTool.getTopicByQueue(queueManageName, queueName);
    }


    /**
     * Needs no connect: the queue manager name and DEFAULT_CLUSTER go in each request, and
     * cidCache is neither read nor set.
     */
    public String composePutMsg(String queueManagerName, String channel, Object message) throws SDKException {
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // An EsbEntry is sent as XML; any other non-String object fails the cast with
            // ClassCastException.
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setQueueManagerName(queueManagerName);
            param.setMessage(messStr);
            param.setCluster(DEFAULT_CLUSTER);
            try {
                String connJson = ClientHttpManage.sendPost(COMPOSEPUTMSG_URL, param);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                // Only the success flag is checked here. The data is then read for the "messageId"
                // the server assigned.
                if(result.isSuccessful()){
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    return map.get("messageId");
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }

    }

    /**
     * Needs no connect. Returns true or throws.
     */
    public Boolean composePutMsgWithId(String queueManagerName,String channel, Object message, String messageId) throws SDKException {
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // The message is checked first, then the id.
            if(StringUtils.isBlank(messageId)){
                throw new SDKException(SDKCode.PARAMMSGIDMISSING);
            }
            // Same conversion as the other put calls: EsbEntry becomes XML, anything else must
            // already be a String.
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setQueueManagerName(queueManagerName);
            param.setMessage(messStr);
            param.setMessageId(messageId);
            param.setCluster(DEFAULT_CLUSTER);
            try {
                String connJson = ClientHttpManage.sendPost(COMPOSEPUTMSGWITHID_URL, param);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                // Success alone decides the result; the reply's data is not inspected.
                if(result.isSuccessful()){
                    return true;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                throw e;
            }
        }
    }

    /**
     * Needs no connect. The ack receipt takes its connection id from the reply's "cid" entry
     * rather than from cidCache.
     */
    public MessageEntity composeGetMsg(String queueManagerName, String channel, int waitInterval) throws SDKException {
        AllerioSDKVo param = new AllerioSDKVo();
        param.setDataChannel(channel);
        param.setQueueManagerName(queueManagerName);
        param.setWaitInterval(waitInterval);
        param.setCluster(DEFAULT_CLUSTER);
        //---保证消息不丢失---增加回执逻辑
        AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
        String operation_identification = "";
        // Stays empty when the reply fails or carries no data, so such receipts go out without a
        // connection id.
        String cid = "";
        try {
            String connJson = ClientHttpManage.sendPost(COMPOSEGETMSG_URL, param);
            AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
            // Captured before the success check so that failure receipts also carry it.
            operation_identification = result.getOperation_identification();
            if(result.isSuccessful() && null != result.getData()){
                Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                // Connection id created by the server for this one call, used only for the
                // receipt.
                cid = map.get("cid");
                MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
                ackReceipt.setStatus(true);
                ackReceipt.setMsgId(map.get("messageId"));
                return messageEntity;
            }else{
                throw new SDKException(result.getCode(), result.getMsg());
            }
        } catch (SDKException e) {
            ackReceipt.setMsg(e.getMessage());
            throw e;
        }finally {
            // Filled in at the end so that every outcome, success or failure, sends one receipt
            // with the cid from the reply.
            ackReceipt.setCid(cid);
            ackReceipt.setOperation_identification(operation_identification);
            ackReceipt.setAckDate(System.currentTimeMillis());
            ClientAckManage.sendACK(ackReceipt);
        }
    }

    /**
     * Same flow as composeGetMsg, plus a required message id that is checked before any request.
     */
    public MessageEntity composeGetMsgById(String queueManagerName, String channel, int waitInterval, String messageId) throws SDKException {
        if(StringUtils.isBlank(messageId)){
            throw new SDKException(SDKCode.PARAMMSGIDMISSING);
        }else{
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setQueueManagerName(queueManagerName);
            param.setWaitInterval(waitInterval);
            param.setMessageId(messageId);
            param.setCluster(DEFAULT_CLUSTER);
            //---保证消息不丢失---增加回执逻辑
            AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
            String operation_identification = "";
            String cid = "";
            try {
                // The reply's "cid" entry is again the only source of the connection id on the
                // receipt.
                String connJson = ClientHttpManage.sendPost(COMPOSEGETMSGBYID_URL, param);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                operation_identification = result.getOperation_identification();
                if(result.isSuccessful() && null != result.getData()){
                    // Data is read for "cid", "messageId" and "message" entries.
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    cid = map.get("cid");
                    MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
                    ackReceipt.setStatus(true);
                    ackReceipt.setMsgId(map.get("messageId"));
                    return messageEntity;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                ackReceipt.setMsg(e.getMessage());
                throw e;
            }finally {
                // Sent on every outcome, including failures before any data arrived, where cid
                // stays empty.
                ackReceipt.setCid(cid);
                ackReceipt.setOperation_identification(operation_identification);
                ackReceipt.setAckDate(System.currentTimeMillis());
                ClientAckManage.sendACK(ackReceipt);
            }
        }
    }


    /**
     * Sends a message and reads one back in a single request, with no connect. The receipt is
     * recorded as a GETMSG operation.
     */
    public MessageEntity composePutAndGetMsg(String queueManagerName,String channel,int waitInterval, Object message) throws SDKException {
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // An EsbEntry is sent as XML; other objects must already be Strings.
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setMessage(messStr);
            param.setDataChannel(channel);
            param.setQueueManagerName(queueManagerName);
            param.setWaitInterval(waitInterval);
            param.setCluster(DEFAULT_CLUSTER);
            // Starts as a failure with empty text and is marked successful only when a message
            // comes back.
            AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
            String operation_identification = "";
            String cid="";
            try {
                String connJson = ClientHttpManage.sendPost(COMPOSEPUTANDGETMSG_URL, param);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                operation_identification = result.getOperation_identification();
                // Success with null data counts as a failure and produces a failure receipt.
                if(result.isSuccessful() && null != result.getData()){
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    // Connection id reported by the server for this call, used only on the
                    // receipt.
                    cid = map.get("cid");
                    MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
                    ackReceipt.setStatus(true);
                    ackReceipt.setMsgId(map.get("messageId"));
                    return messageEntity;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                // Only SDKException text is recorded; other runtime exceptions still reach the
                // finally block with status false.
                ackReceipt.setMsg(e.getMessage());
                throw e;
            }finally {
                // One receipt is sent per call whatever the outcome. An exception from sendACK
                // would replace the result.
                ackReceipt.setCid(cid);
                ackReceipt.setOperation_identification(operation_identification);
                ackReceipt.setAckDate(System.currentTimeMillis());
                ClientAckManage.sendACK(ackReceipt);
            }
        }
    }

    /**
     * Like composePutAndGetMsg, but it also sends messageId.
     */
    public MessageEntity composePutWithIdAndGetMsg(String queueManagerName, String channel, int waitInterval, Object message, String messageId) throws SDKException {
        if(null == message || StringUtils.isBlank(message.toString())){
            throw new SDKException(SDKCode.PARAMMSGMISSING);
        }else{
            // Checked after the message and before any request, so no receipt is sent for a
            // missing message or id.
            if(StringUtils.isBlank(messageId)){
                throw new SDKException(SDKCode.PARAMMSGIDMISSING);
            }
            // An EsbEntry is sent as XML; other objects must already be Strings.
            String messStr = message instanceof EsbEntry ? XmlUtil.esbEntryBeanToXml((EsbEntry)message, EsbEntry.class) : (String)message;
            AllerioSDKVo param = new AllerioSDKVo();
            param.setDataChannel(channel);
            param.setQueueManagerName(queueManagerName);
            param.setWaitInterval(waitInterval);
            param.setMessageId(messageId);
            param.setMessage(messStr);
            param.setCluster(DEFAULT_CLUSTER);
            // Receipt starts as a failure and is updated on a successful reply, as in
            // composePutAndGetMsg.
            AckReceipt ackReceipt = new AckReceipt(BusinessType.GETMSG,false,"");
            String operation_identification = "";
            String cid="";
            try {
                String connJson = ClientHttpManage.sendPost(COMPOSEPUTWITHIDANDGETMSG_URL, param);
                AllerioSDKResult result = JSON.parseObject(connJson,AllerioSDKResult.class);
                // Read before the success check so that failure receipts also carry it.
                operation_identification = result.getOperation_identification();
                if(result.isSuccessful() && null != result.getData()){
                    Map<String,String> map = JSONObject.parseObject(result.getData().toString(), Map.class);
                    cid = map.get("cid");
                    MessageEntity messageEntity = new MessageEntity(map.get("messageId"),map.get("message"),null);
                    ackReceipt.setStatus(true);
                    ackReceipt.setMsgId(map.get("messageId"));
                    // The returned entity reflects the reply's data, which need not be the message
                    // just sent.
                    return messageEntity;
                }else{
                    throw new SDKException(result.getCode(), result.getMsg());
                }
            } catch (SDKException e) {
                ackReceipt.setMsg(e.getMessage());
                throw e;
            }finally {
                // Same receipt flow as composePutAndGetMsg: the cid comes from the reply, or stays
                // empty when the reply had no data.
                ackReceipt.setCid(cid);
                ackReceipt.setOperation_identification(operation_identification);
                ackReceipt.setAckDate(System.currentTimeMillis());
                ClientAckManage.sendACK(ackReceipt);
            }
        }

    }

}
