/*
 * Holds the settings for one simple MQ operation. Its Integer fields may stay null, unlike
 * primitive ints.
 */
package com.allerio.sdk.domain;

import lombok.Data;

/**
 * 用于简单的MQ操作的数据绑定类
 **/
@Data
public class SimpleMqOptVo {
    private String queueManager;
    private String hostName;
    private Integer port;
    private String channel;
    private String queueName;
    private String msgId;
    private Integer waitInterval;
    private String xml;
}
