/*
 * Checks XmlUtil's conversion of EsbEntry to and from XML. A full entry must come back equal after
 * a round trip, with ESBEntry as the root and MessageHeader first, and the content of MsgInfo must
 * be kept as raw inner XML rather than parsed.
 */
package com.allerio.sdk.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerio.sdk.domain.EsbEntry;
import com.allerio.sdk.domain.xml.MessageHeader;
import com.allerio.sdk.domain.xml.MsgInfo;
import com.allerio.sdk.domain.xml.RetInfo;

import org.junit.jupiter.api.Test;

class XmlUtilTest {

	@Test
	void esbEntryToXmlAndBack() {
		EsbEntry entry = new EsbEntry();
		entry.setMessageHeader(new MessageHeader("F1", "SRC", "DST", "2026-12-17", "1", "H01"));
		entry.setMsgInfo(new MsgInfo("1", "patient 42"));
		entry.setRetInfo(new RetInfo("0", "ok"));

		String xml = XmlUtil.esbEntryBeanToXml(entry, EsbEntry.class);
		assertTrue(xml.startsWith("<ESBEntry><MessageHeader><Fid>F1</Fid>"), xml);
		assertTrue(xml.endsWith("</ESBEntry>"), xml);
		// Depends on EsbEntry's equals comparing all three parts.
		assertEquals(entry, XmlUtil.esbEntryXmlToBean(xml, EsbEntry.class));
	}

	@Test
	void msgInfoContentIsTakenVerbatim() {
		String xml = "<ESBEntry><MsgInfo flag=\"1\"><Msg><![CDATA[<a>1</a>]]></Msg><Msg>2</Msg></MsgInfo></ESBEntry>";
		EsbEntry entry = XmlUtil.esbEntryXmlToBean(xml, EsbEntry.class);
		// Both Msg elements, CDATA markers included, come back as one string exactly as written.
		assertEquals("<Msg><![CDATA[<a>1</a>]]></Msg><Msg>2</Msg>", entry.getMsgInfo().getMsg());
		// The flag attribute on MsgInfo is read separately from its content.
		assertEquals("1", entry.getMsgInfo().getFlag());
	}
}
