/*
 * Holds one log entry: its business type, a numeric timestamp and the message text. Fill it
 * through setters or the three-argument constructor.
 */
package com.allerio.sdk.domain;

import com.allerio.sdk.constant.BusinessType;
import lombok.Data;

@Data
public class LogInfo {
    // 日志类型
    private BusinessType logType;
    // 日志生成时间
    private long logDate;
    // 日志数据
    private String logMsg;

    public LogInfo() {
    }

    public LogInfo(BusinessType logType, long logDate, String logMsg) {
        this.logType = logType;
        this.logDate = logDate;
        this.logMsg = logMsg;
    }
}
