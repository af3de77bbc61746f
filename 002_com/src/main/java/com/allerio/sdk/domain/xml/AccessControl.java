/*
 * JAXB root element AccessControl with no fields, so it marshals to an empty element.
 */
package com.allerio.sdk.domain.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@XmlRootElement(name = "AccessControl")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessControl {
}
