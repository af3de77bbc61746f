/*
 * Carries paging and incremental-sync options as child elements: the last update time, the maximum
 * list size, the current page and the total page count. Lombok supplies accessors and
 * constructors.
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
@XmlRootElement(name = "RequestOption")
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestOption {
    @XmlElement(name = "triggerData")
    private String triggerData; // 最后更新时间

    /**
     * Page figures are kept as Strings, so no numeric check happens here.
     */
    @XmlElement(name = "dataAmount")
    private String dataAmount; // 列表最大量

    @XmlElement(name = "currentPage")
    private String currentPage; // 当前页数

    @XmlElement(name = "totalPage")
    private String totalPage; // 总页数
}
