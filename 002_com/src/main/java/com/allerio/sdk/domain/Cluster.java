/*
 * Cluster settings as a Lombok bean: a type taken from an enum with one constant, and a retry
 * count kept as text.
 */
package com.allerio.sdk.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 集群信息：集群类型及重试次数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Cluster {
    // 集群类型
    private Type type;
    // 集群重试次数
    private String retry;

    public enum Type {
        FAIL_FAST
    }
}
