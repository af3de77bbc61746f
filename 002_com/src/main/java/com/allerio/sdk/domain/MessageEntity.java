package com.allerio.sdk.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 消息实体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageEntity {
    // 消息ID
    private String msgId;
    // 消息内容
    private String msg;
    // 关联ID
    private String correlId;
}
