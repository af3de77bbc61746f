package com.allerio.sdk.domain;

import lombok.Data;

/**
 * 队列中心信息
 */
@Data
public class QueueConfig {
}
