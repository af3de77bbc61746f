package com.allerio.sdk.properties;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * 从文件加载的配置及配置中心配置的属性
 */
public  class PropertiesValue {

	/**
	 * Null until initProperties runs, in which case every getProperties returns null or the
	 * default.
	 */
	public static Properties properties = null;

	/**
	 * 获取属性并处理Apollo配置属性
	 * @param key
	 * @param checkApo 此值为true时，则启动阿波罗查找对应属性值的配置
	 * @return
	 */
	public static String getProperties(String key, boolean checkApo) {
		if (properties == null) {
			return null;
		}
		String value = properties.getProperty(key);
		try {
			// Apollo is consulted only when enabled in the local file and checkApo is true; then
			// the local value is ignored entirely.
			if (!"true".equals(properties.getProperty(PropertiesInit.apolloBootstrapEnabled))||!checkApo)
				return value;
			return ApolloUtil.getConfig(key);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only when the Apollo lookup throws, for example while its config is still null.
		return null;
	}

	/**
	 * 获取属性，值为空时返回默认值
	 * @param key
	 * @param df
	 * @return
	 */
	public static String getProperties(String key, String df) {
		// Always local-only lookup; blank means null, empty or whitespace, all of which yield df.
		String value = getProperties(key);
		if (StringUtils.isBlank(value)) {
			return df;
		}
		return value;
	}

	public static String getProperties(String key) {
		return getProperties(key, false);
	}

	// JAVASDK服务器IP
	public static String serverIp = null;
	// JAVASDK服务器端口
	public static String serverPort =  null;
	// websocket服务端ip
	public static String websocketIp = null;
	// webwsocket服务端端口
	public static String websocketPort = null;
	// websocket连接地址
	public static String websocketEndpoint =null;
	// 集群类型
	public static String clusterType =null;
	// 集群重试次数
	public static String clusterRetry =  null;
	// 系统ipaddr
	public static String clientIp =  null;
	// 调用系统的系统编号
	public static String sysCode =  null;
	// 客户端访问秘钥
	public static String clientKey = null;
	// 是否记录SDK日志
	public static String showAcklog =  null;
	// ack 线程池的核心线程数
	public static String ackCorePoolSize = null;
	// ack 线程池的最大线程数
	public static String ackMaxPoolSize = null;
	// ack 线程池的阻塞队列最大任务数
	public static String ackPoolQueueSize =  null;
	// ack 批量回复任务缓冲队列最大可载入任务数
	public static String ackBatchMaxSize = null;
	// ack 批量回复任务缓冲队列最少剩余任务数
	public static String ackBatchMinSize = null;
	// ack 批量回复任务缓冲队列初始化容量
	public static String ackBatchInitialSize = null;
	// ack 批量回复任务缓冲队列每次载入任务数
	public static String ackBatchIncreaseSize = null;
	// ack 批量缓冲队列循环时，缓冲队列的延时时间
	public static String ackPollDelayTime =null;
	// ack 批量回复，每次的批量回复数量
	public static String ackBatchSendSize = null;




}
