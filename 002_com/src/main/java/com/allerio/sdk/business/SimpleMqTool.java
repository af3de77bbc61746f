package com.allerio.sdk.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.constant.ClientHttpManage;
import com.allerio.sdk.domain.AllerioSDKResult;
import com.allerio.sdk.domain.SimpleMqOptVo;
import com.allerio.sdk.exception.SDKException;
import com.allerio.sdk.properties.PropertiesValue;

/**
 * 功能：简单连接服务工具
 */
public class SimpleMqTool {
	private String sdkServerIp;
	private String sdkServerPort;
	private Integer httpConnectTimeout;
	private Integer httpReadTimeout;
	private static String PUT = "/simple-mq/put";
	private static String GET = "/simple-mq/get";
	private static String PUT2GET = "/simple-mq/put2get";

  /**
   * 默认构造函数
   */
  public SimpleMqTool() {
    this.sdkServerIp = PropertiesValue.serverIp;
    this.sdkServerPort = PropertiesValue.serverPort;
    // Defaults: 10 s to connect and 20 s to read for each HTTP call.
    this.httpConnectTimeout = 10000;
    this.httpReadTimeout = 20000;
  }

  /**
   * 综合初始化
   * @param sdkServerIp http://ip
   * @param sdkServerPort 服务端口
   * @param httpConnectTimeout http请求，连接超时，单位ms
   * @param httpReadTimeout http请求，读取超时，单位ms
   */
  public SimpleMqTool(String sdkServerIp, String sdkServerPort, Integer httpConnectTimeout, Integer httpReadTimeout) {
    this.sdkServerIp = sdkServerIp;
    this.sdkServerPort = sdkServerPort;
    this.httpConnectTimeout = httpConnectTimeout;
    this.httpReadTimeout = httpReadTimeout;
  }

  private String getUrl(String function) {
    return this.sdkServerIp + function;
  }

	/**
	 * 发布单向消息
	 * @param queueManager 队列管理器
	 * @param hostName 需要连接队列管理器的ip地址
	 * @param port 端口
	 * @param channel 通道
	 * @param queueName 队列名称
	 * @param xml 单向消息
	 * @param msgId 唯一消息Id
	 * @return 返回消息Id
	 * @throws SDKException SDK异常
	 */
	public String putMsg(String queueManager, String hostName, int port, String channel, String queueName, String xml,
	    String msgId) throws SDKException {
		SimpleMqOptVo params = new SimpleMqOptVo();
		params.setQueueManager(queueManager);
		params.setHostName(hostName);
		params.setPort(port);
		params.setChannel(channel);
		params.setQueueName(queueName);
		params.setXml(xml);
		params.setMsgId(msgId);
		// Returns the msgId echoed back by the server, which may differ from the one passed in
		// when that was null.
		SimpleMqOptVo simpleMqOptVo = doRequest(PUT, params);
		return simpleMqOptVo.getMsgId();
	}

	/**
	 * 获取消息
	 * @param queueManager
	 * @param hostName
	 * @param port
	 * @param channel
	 * @param queueName
	 * @param msgId 消息Id
	 * @param waitInterval 单位：毫秒
	 * @return 返回消息Xml
	 * @throws SDKException SDK异常
	 */
	public String getMsg(String queueManager, String hostName, int port, String channel, String queueName, String msgId,
	    int waitInterval) throws SDKException {
		SimpleMqOptVo params = new SimpleMqOptVo();
		params.setQueueManager(queueManager);
		params.setHostName(hostName);
		params.setPort(port);
		params.setChannel(channel);
		params.setQueueName(queueName);
		params.setMsgId(msgId);
		params.setWaitInterval(waitInterval);
		SimpleMqOptVo simpleMqOptVo = doRequest(GET, params);
		return simpleMqOptVo.getXml();
	}

	/**
	 * 发送消息并获取返回消息，队列名以putQueueName#getQueueName形式提交
	 * @param queueManager
	 * @param hostName
	 * @param port
	 * @param channel
	 * @param putQueueName
	 * @param getQueueName
	 * @param xml
	 * @param waitInterval 超时,单位：毫秒
	 * @return 返回消息Xml
	 * @throws SDKException SDK异常
	 */
	public String putAndGetMsg(String queueManager, String hostName, int port, String channel, String putQueueName,
	    String getQueueName, String xml, int waitInterval) throws SDKException {
		SimpleMqOptVo params = new SimpleMqOptVo();
		params.setQueueManager(queueManager);
		params.setHostName(hostName);
		params.setPort(port);
		params.setChannel(channel);
		// The server splits the combined name on '#', e.g. "REQ.Q" and "RSP.Q" become
		// "REQ.Q#RSP.Q", so neither queue name may contain '#'.
		params.setQueueName(putQueueName + "#" + getQueueName);
		params.setXml(xml);
		params.setWaitInterval(waitInterval);
		SimpleMqOptVo simpleMqOptVo = doRequest(PUT2GET, params);
		return simpleMqOptVo.getXml();
	}

	/**
	 * Every operation is one JSON POST; a result that is not successful becomes an SDKException
	 * carrying the server's code and message.
	 */
	private SimpleMqOptVo doRequest(String function, SimpleMqOptVo params) throws SDKException {
		String json = ClientHttpManage.sendPost(getUrl(function), JSONObject.toJSONString(params),
		    httpConnectTimeout, httpReadTimeout);
		AllerioSDKResult result = JSON.parseObject(json, AllerioSDKResult.class);
		if (result.isSuccessful()) {
			// On success the data field is re-serialised via toString and parsed again, so a null
			// data field raises NullPointerException.
			return JSONObject.parseObject(result.getData().toString(), SimpleMqOptVo.class);
		} else {
			throw new SDKException(result.getCode(), result.getMsg());
		}
	}
}
