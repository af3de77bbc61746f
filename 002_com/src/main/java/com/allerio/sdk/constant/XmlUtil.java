/*
 * Converts ESB XML to and from EsbEntry through CommonUtils' JAXB helpers. On parsing, the raw
 * text between the MsgInfo tags is copied verbatim into the entry's message.
 */
package com.allerio.sdk.constant;

import com.allerio.sdk.domain.EsbEntry;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class XmlUtil {
  private static Logger logger = Logger.getLogger(XmlUtil.class);

	@SuppressWarnings("unchecked")
	public static EsbEntry esbEntryXmlToBean(String xmlContent, Class<?> load) {
		EsbEntry esbEntry = null;
		try {
			// A JAXB failure is only printed and leaves esbEntry null, so the method returns null.
			esbEntry = (EsbEntry) CommonUtils.xmlToBean(xmlContent, EsbEntry.class);
		} catch (JAXBException e) {
			System.out.println("XmlUtil.esbEntryXmlToBean，将XML字符串转换成EsbEntry对象时发生异常，异常信息:" + e.getMessage());
		}
		// The variants are tried in order and the first match wins, with startIndex moved past the
		// tag; for example, "<MsgInfo>" at index 10 gives a start of 19.
		String[] msgLabels = { "<MsgInfo flag=\"1\">", "<MsgInfo flag=\"1\" >", "<MsgInfo>" };
		int startIndex = -1;
		int endIndex = xmlContent.indexOf("</MsgInfo>");
		for (String msgLabel : msgLabels) {
			startIndex = xmlContent.indexOf(msgLabel);
			if (startIndex > -1) {
				startIndex = startIndex + msgLabel.length();
				break;
			}
		}

		// If either tag is absent, the message keeps whatever JAXB parsed.
		if (esbEntry != null && startIndex > -1 && endIndex > -1) {
		  String msgContent = xmlContent.substring(startIndex, endIndex);
			esbEntry.getMsgInfo().setMsg(msgContent);
		}
		return esbEntry;
	}

	@SuppressWarnings("unchecked")
	public static String esbEntryBeanToXml(EsbEntry esbEntry, Class<?> load) {
		String result = null;
		try {
			// A null entry becomes "", which then passes through unchanged.
			result = esbEntry != null ? CommonUtils.beanToXml(esbEntry, EsbEntry.class) : "";
		} catch (JAXBException e) {
			logger.info("XmlUtil.esbEntryBeanToXml，将EsbEntry对象转换成XML字符串时发生异常，异常信息:" + e.getMessage());
			throw new RuntimeException(e);
		}
		int index = result.indexOf("<ESBEntry>");
		// Drops everything before <ESBEntry> and also the final character of the string.
		return index > -1 ? result.substring(index, result.length() - 1) : result;
	}
}
