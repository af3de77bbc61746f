package com.allerio.sdk.properties;

/**
 * Maps setting names to property keys: each static field's name matches a PropertiesValue field
 * and its value is the key to look up, such as serverIp holding "server.ip". PropertiesService
 * reads these keys from the local file and ApolloUtil from Apollo; both find the fields by
 * reflection, so a renamed field stops receiving values.
 */
public  class PropertiesInit {


	//JAVASDK服务器IP
	public static String serverIp="server.ip";
	//JAVASDK服务器端口
    public static String serverPort="server.port";
    //websocket服务端ip
    public static String websocketIp="websocket.ip";
    //webwsocket服务端端口
    public static  String websocketPort="websocket.port";
    //websocket连接地址
    public static String websocketEndpoint="websocket.endpoint";
    //集群类型
    public static  String clusterType="cluster.type";
    //集群重试次数
    public static String clusterRetry="cluster.retry";
    //系统ipaddr
    public static  String clientIp="sys.ipaddr";
    //调用系统的系统编号
    public static  String sysCode="sys.code";
    //客户端访问秘钥
    public static String clientKey="client.key";
    //是否记录SDK日志
    public static String showAcklog="client.acklog.show";
    //ack 线程池的核心线程数
    public static String ackCorePoolSize="ack.core.pool.size";
    //ack 线程池的最大线程数
    public static String ackMaxPoolSize="ack.max.pool.size";
    //ack 线程池的阻塞队列最大任务数
    public static String ackPoolQueueSize="ack.pool.queue.size";
    //ack 批量回复任务缓冲队列最大可载入任务数
    public static String ackBatchMaxSize="ack.batch.max.size";
    //ack 批量回复任务缓冲队列最少剩余任务数
    public static String ackBatchMinSize="ack.batch.min.size";
    //ack 批量回复任务缓冲队列初始化容量
    public static String ackBatchInitialSize="ack.batch.initial.size";
    //ack 批量回复任务缓冲队列每次载入任务数
    public static String ackBatchIncreaseSize="ack.batch.increase.size";
    //ack 批量缓冲队列循环时，缓冲队列的延时时
    public static String ackPollDelayTime="ack.poll.delay.time";
    //ack 批量回复，每次的批量回复数量
    public static String ackBatchSendSize="ack.batch.send.size";

    /**
     * Apollo is loaded only when this key's local value is exactly "true".
     */
    public static String apolloBootstrapEnabled = "apollo.bootstrap.enabled";

    public static String appId = "app.id";

    /**
     * Names the variable EnvUtils reads the environment from; when blank, "env" is used.
     */
    public static String envKey = "env.key";

    public static String env = "env";

    public static String apolloCluster = "apollo.cluster";

    public static String apolloNamespace = "apollo.namespace";

    public static String apolloMeta = "apollo.meta";

    /**
     * ApolloUtil builds the "<env>.meta" key from the lower-cased Env name, so these keys follow
     * that pattern; FWS resolves to FAT and uses fat.meta.
     */
    public static String localMeta = "local.meta";

    public static String devMeta = "dev.meta";

    public static String fatMeta = "fat.meta";

    public static String uatMeta = "uat.meta";

    public static String lptMeta = "lpt.meta";

    public static String proMeta = "pro.meta";

    public static String toolsMeta = "tools.meta";

    
}
