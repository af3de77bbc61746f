/*
 * Holds a reply's result code and its description as RetCode and RetCon child elements, bound by
 * JAXB through the fields.
 */
package com.allerio.sdk.domain.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "RetInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class RetInfo {
    /**
     * Stored as text, so success is the string "0" rather than an integer.
     */
    @XmlElement(name = "RetCode")
    private String retCode; // 返回代码 ；0：代表成功；其他代表失败

    @XmlElement(name = "RetCon")
    private String retCon; // 代码描述
}
