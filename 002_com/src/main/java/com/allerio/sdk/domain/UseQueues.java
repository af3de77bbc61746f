/*
 * Holds two queue names, one for putting messages and one for getting them.
 */
package com.allerio.sdk.domain;

import lombok.Data;

@Data
public class UseQueues {
    private String putQueue;
    private String getQueue;
}
