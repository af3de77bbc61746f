/*
 * JAXB value object for an AS element whose ID and linkField are written as XML attributes on that
 * element rather than as child elements; Lombok generates accessors and both constructors.
 */
package com.allerio.sdk.domain.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "AS")
@XmlAccessorType(XmlAccessType.FIELD)
public class As { // 全字段相对下一个表单
    @XmlAttribute(name = "ID")
    private String id; // 表单标识

    @XmlAttribute(name = "linkField")
    private String linkField; // 关联字段
}
