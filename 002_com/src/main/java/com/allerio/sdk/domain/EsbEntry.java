/*
 * Holds one ESB message as a JAXB-bound object: an ESBEntry root element with six child sections,
 * each mapped to its own type, while Lombok supplies accessors and both constructors.
 */
package com.allerio.sdk.domain;

import com.allerio.sdk.domain.xml.AccessControl;
import com.allerio.sdk.domain.xml.GroupInfo;
import com.allerio.sdk.domain.xml.MessageHeader;
import com.allerio.sdk.domain.xml.MsgInfo;
import com.allerio.sdk.domain.xml.RequestOption;
import com.allerio.sdk.domain.xml.RetInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB bind the fields directly, so element names come from the field
 * annotations rather than from the Lombok getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "ESBEntry")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EsbEntry {
    /**
     * The all-args constructor takes its arguments in this field order.
     */
    @XmlElement(name = "AccessControl")
    private AccessControl accessControl;
    @XmlElement(name = "MessageHeader")
    private MessageHeader messageHeader;
    @XmlElement(name = "RequestOption")
    private RequestOption requestOption;
    @XmlElement(name = "MsgInfo")
    private MsgInfo msgInfo;
    @XmlElement(name = "GroupInfo")
    private GroupInfo groupInfo;
    @XmlElement(name = "RetInfo")
    private RetInfo retInfo;
}
