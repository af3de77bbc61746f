package com.allerio.sdk.domain;

import lombok.Data;

/**
 * Lombok generates accessors; the three timestamps may stay null until their step occurs.
 */
@Data
public class AllerioConnect {
    /** 唯一 id */
    private String cid;
    /** 队列中心信息 */
    private QueueConfig queueConfig;
    /** 使用的queue */
    private UseQueues useQueues;
    /** 第一步，发送成功信息时间 */
    private Long sendTime;
    /** 第二步，接收消息时间 */
    private Long receiveTime;
    /** 第三步， confirm 消息时间 */
    private Long confirmTime;
}
