/*
 * Describes one query condition as a query element: item, compy, value and splice are each carried
 * as XML attributes. Lombok supplies accessors and both constructors.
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
@XmlRootElement(name = "query")
@XmlAccessorType(XmlAccessType.FIELD)
public class Query {
    @XmlAttribute(name = "item")
    private String item; // 标识

    @XmlAttribute(name = "compy")
    private String compy; // 符号

    /**
     * Held as text; nothing here parses or checks its format.
     */
    @XmlAttribute(name = "value")
    private String value; // 值

    @XmlAttribute(name = "splice")
    private String splice; // 拼接
}
