/*
 * JAXB element MsgInfo, whose flag is written as an XML attribute and whose message is the
 * element's text content.
 */
package com.allerio.sdk.domain.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "MsgInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class MsgInfo {
    @XmlAttribute(name = "flag")
    private String flag; // 标志
    @XmlValue
    private String msg; // 消息内容（XmlUtil 按原文取出）
}
