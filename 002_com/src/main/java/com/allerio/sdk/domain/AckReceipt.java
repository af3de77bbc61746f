package com.allerio.sdk.domain;

import com.allerio.sdk.constant.BusinessType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 功能: 回执
 */
@Data
@NoArgsConstructor
public class AckReceipt {
  private String cid;
  private String msgId;
  private BusinessType ackType;
  private long ackDate;
  private String operation_identification;
  private boolean status;
  private String msg;
  private String topicUrl;


  /**
   * 构造message消息ack
   *
   * @param ackType 回执类型
   * @param status 消息操作是否成功
   * @param keyId 消息类回执为msgId，连接类回执为cid
   */
  public AckReceipt(BusinessType ackType, boolean status, String keyId) {
    this.ackType = ackType;
    this.status = status;
    // keyId lands in msgId for message acks and in cid for connection acks; ackDate stays 0 with
    // this constructor.
    switch (ackType){
      case PUTMSG:
      case GETMSG:
      case LISTEN:
      case TOPICLISTENER:
        this.msgId = keyId;
        break;
      case CONNECT:
      case DISCONNECT:
        this.cid = keyId;
        break;
    }
  }

  /**
   * 构造监听message消息ack
   *
   * @param msgId
   * @param oid
   * @param cid
   * @param topicUrl
   */
  public AckReceipt(String msgId, String oid, String cid, String topicUrl) {
    // Listen acks carry no status, so it keeps the default false.
    this.ackType = BusinessType.LISTEN;
    this.msgId = msgId;
    this.ackDate = System.currentTimeMillis();
    this.operation_identification = oid;
    this.cid = cid;
    this.topicUrl = topicUrl;
  }

  /**
   * 构造连接ack
   *
   * @param cid 连接编号
   * @param topicUrl topicUrl
   * @param status 消息结果是否成功
   */
  public AckReceipt(String cid, String topicUrl, boolean status) {
    this.ackType = BusinessType.CONNECT;
    this.status = status;
    this.ackDate = System.currentTimeMillis();
    this.cid = cid;
    this.topicUrl = topicUrl;
  }

}
