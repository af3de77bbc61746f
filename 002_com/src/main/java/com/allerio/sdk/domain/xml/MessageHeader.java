/*
 * Holds the routing header of an XML message: the sender and receiver system codes, the send time,
 * the hospital code, the FID and whether a completion reply is wanted. JAXB binds each value as a
 * child element through direct field access. Lombok supplies accessors and the no-arg constructor
 * that JAXB needs when reading XML, and the hand-written constructor fills every field at once.
 */
package com.allerio.sdk.domain.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlRootElement(name = "MessageHeader")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageHeader {
    @XmlElement(name = "Fid")
    private String fid; // FID号

    @XmlElement(name = "SourceSysCode")
    private String sourceSysCode; // 消息发送方系统代码

    @XmlElement(name = "ReturnFlag")
    private String returnFlag; // 是否需要执行完成回传，0：不需要 1：需要

    @XmlElement(name = "TargetSysCode")
    private String targetSysCode; // 消息接收方系统代码

    @XmlElement(name = "MsgDate")
    private String msgDate; // 发送时间

    @XmlElement(name = "HospCode")
    private String hospCode; // 医院编码

    // 参数顺序与字段声明顺序不同
    public MessageHeader(String fid, String sourceSysCode, String targetSysCode, String msgDate, String returnFlag,
            String hospCode) {
        this.fid = fid;
        this.sourceSysCode = sourceSysCode;
        // returnFlag is the fifth constructor argument although it is the third field declared.
        this.returnFlag = returnFlag;
        this.targetSysCode = targetSysCode;
        this.msgDate = msgDate;
        this.hospCode = hospCode;
    }
}
