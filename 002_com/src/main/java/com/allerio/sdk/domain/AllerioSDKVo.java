/*
 * Holds an SDK message and its routing data, and turns it into JSON with fastjson. The system
 * code, key and client IP are copied from PropertiesValue when each object is built.
 */
package com.allerio.sdk.domain;

import com.alibaba.fastjson.JSONObject;
import com.allerio.sdk.properties.PropertiesValue;
import lombok.Data;

@Data
public class AllerioSDKVo {

    // 生成开始时间
    private Long beginTime = System.currentTimeMillis();

    // 业务类型
    private String cid;

    // 系统编号
    private String sysCode = PropertiesValue.sysCode;

    // 密匙(默认)
    private String key = PropertiesValue.clientKey;

    // 客户端IP
    private String clientIp = PropertiesValue.clientIp;

    // 队列管理器
    private String queueManagerName;

    // 队列名
    private String queueName;

    // 通道
    private String dataChannel;

    // 业务数据xml
    private String message;

    // 消息ID
    private String messageId;

    // 等待时间
    private int waitInterval;
    // 旧版参数
    private String oldTopic;

    private String sdkVersion = "2";

    // 集群信息
    private Cluster cluster;


    /**
     * Serializes through the Lombok getters; passing true adds indentation and line breaks.
     */
    public String toJson(boolean prettyFormat) {
        return JSONObject.toJSONString(this, prettyFormat);
    }

    public String toJson() {
        return JSONObject.toJSONString(this);
    }
}
