/*
 * Lists topics for one query ID, with the system code and client IP taken from PropertiesValue
 * when the object is built. Callers add entries through addTopicInfo, and each entry is appended
 * in call order.
 */
package com.allerio.sdk.domain;

import com.allerio.sdk.properties.PropertiesValue;
import lombok.Data;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * 公开的话题实体
 */
@Data
@ToString
public class PublicTopicVo {

    // 查询ID
    private String commondId;

    // 系统编号
    private String sysCode = PropertiesValue.sysCode;

    // 客户端IP
    private String clientIp = PropertiesValue.clientIp;

    private List<TopicInfo> topicInfoList = new ArrayList<>();

    /**
     * This is a non-static inner class, so each TopicInfo must be created from an outer instance
     * and holds a reference to it.
     */
    @Data
    public class TopicInfo {

        // 队列管理器
        private String queueManagerName;

        // 队列名
        private String queueName;

        // topic状态
        private Integer topicStatus;

        // 完整的topic
        private String completeTopic;

    }

    /**
     * The argument order differs from the field order: the complete topic comes first, then the
     * status. A null list set through setTopicInfoList makes the add fail.
     */
    public void addTopicInfo(String completeTopic, Integer topicStatus, String qmName, String queueName) {
        TopicInfo topicInfo = new TopicInfo();
        topicInfo.setCompleteTopic(completeTopic);
        topicInfo.setTopicStatus(topicStatus);
        topicInfo.setQueueManagerName(qmName);
        topicInfo.setQueueName(queueName);
        topicInfoList.add(topicInfo);
    }


}
