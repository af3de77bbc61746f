/*
 * Error catalogue for the SDK: each constant pairs a code string with a readable description, and
 * SDKException turns a constant into the message "code:description". The codes group by prefix:
 * SDK-1 for uncaught errors, SDK10000 for the business system, SDK101xx for configuration entries,
 * SDK102xx for server, WebSocket and MQ connections, SDK103xx for missing message parameters,
 * SDK10800 for an empty data result and SDK20209 for a queue manager name.
 */
package com.allerio.sdk.exception;

/**
 * 异常枚举类
 * 
 */
public enum SDKCode
{
   /**
    * 未捕获异常
    */
    UNCAUGHTERROR("SDK-1","未捕获异常"),

     /**
    * 服务器连接异常
    */
    SERVER_CONNECT_ERROR("SDK10200","服务器连接异常"),
     /**
    * 连接已打开
    */
    CONNECTEXISTS("SDK10201","连接已打开)"),
    /**
    * 连接未打开
    */
    HAVENOCONNECT("SDK10202","连接未打开"),
    /**
    * 连接失效，需要重新连接
    */
    CONNECTEXPIRE("SDK10203","连接失效，需要重新连接"),

    /**
    * 初始化操作失败！请检查配置文件正确性或联系管理员
    */
    INITERROR("SDK10204","初始化操作失败！请检查配置文件正确性或联系管理员"),

    /**
    * WebSocket 连接异常
    */
    WEBSOCKER_CONNECT_ENDPOINT_ERROR("SDK10205"," WebSocket连接异常"),

    /**
    * 建立topic失败:已订阅该topic
    */
    WEBSOCKER_BUILD_TOPIC_ERROR("SDK10206","建立topic失败：已订阅该topic"),

     /**
    * 连接 mq 失败
    */
    MQ_CONNECT_ERROR("SDK10207","连接 mq 失败"),

    /**
    * 断开 mq 失败
    */
    MQ_DISCONNECT_ERROR("SDK10208","断开 mq 失败"),

    /**
    * WebSocket 断开连接异常
    */
    WEBSOCKER_DISCONNECT_ENDPOINT_ERROR("SDK10209","WebSocket 断开连接异常"),

    /**
    * WebSocket 取消订阅异常
    */
    WEBSOCKER_UNSUBSCRIBE_ENDPOINT_ERROR("SDK10210","WebSocket 取消订阅异常"),

    /**
    * WebSocket连接不存在
    */
    WEBSOCKER_NOCONNECTED_ERROR("SDK10211","WebSocket连接不存在"),

    /**
    * WebSocket订阅不存在
    */
    WEBSOCKER_NOSUB_ERROR("SDK10212","WebSocket订阅不存在"),

    /**
    * 业务系统异常
    */
    BUSINESS_SYSTEM_ERROR("SDK10000","业务系统异常"),
    
    /**
     * 配置文件 SDKConfig.properties 缺失
     */
    PROPERTIES_MISSING("SDK10100","配置文件 SDKConfig.properties 缺失"),

    /**
     * 配置项 server.ip 为空 
     */
    PROPERTIES_ITEM_MISSING("SDK10101","配置项 server.ip 为空"),

    /**
    * 配置文件读写错误
    */
    PROPERTIES_IO_ERROR("SDK10102","配置文件读写错误"),

    /**
    * 配置项 sys.code 为空
    */
    PROPERTIES_SYSCODE_MISSING("SDK10103","配置项 sys.code 为空"),

    /**
    * 配置项 sys.ipaddr 为空)
    */
    PROPERTIES_CLIENTIP_MISSING("SDK10104","配置项 sys.ipaddr 为空)"),

     /**
    * 配置项 sys.ipaddr 格式非法)
    */
    PROPERTIES_CLIENTIP_FORMAT_ERROR("SDK10105","配置项 sys.ipaddr 格式非法)"),

    /**
    * 配置项 client.key 为空
    */
    PROPERTIES_KEY_MISSING("SDK10106","配置项 client.key 为空"),

    /**
     * 消息体为空
     */
    PARAMMSGMISSING("SDK10302","消息体为空)"),

    /**
     * 消息 id 为空
     */
    PARAMMSGIDMISSING("SDK10303","消息 id 为空"),

     /**
     * 连接 id 为空
     */
    PARAMCIDMISSING("SDK10304","连接 id 为空"),
    

    /**
     * 给定的队列管理器名称为空
     */
    LOST_QUEUEMANAGERNAME("SDK20209","给定的队列管理器名称为空"),
    /**
     * 返回值data为空
     */
    DATAEMPTY("SDK10800","返回值data为空")
    ;

    private String code;
    private String description;

     /**
      * Enum constructors are implicitly private; each constant in the list above calls this once
      * when the enum is loaded.
      */
     private SDKCode(String code, String description){
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so setting a code or description here changes it
     * for every later use of that constant, including messages that SDKException builds
     * afterwards.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    
}
