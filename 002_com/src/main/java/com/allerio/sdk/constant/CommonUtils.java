/*
 * Converts between XML text and JAXB-annotated objects, building a new JAXBContext for the given
 * class on every call.
 */
package com.allerio.sdk.constant;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * 功能: XML 与对象互转（JAXB）
 */
public class CommonUtils {

	public static Object xmlToBean(String xml, Class<?> clazz) throws JAXBException {
		return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StringReader(xml));
	}

	/**
	 * Writes the bean as UTF-8 declared XML and adds a trailing newline to the result.
	 */
	public static String beanToXml(Object bean, Class<?> clazz) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(bean, writer);
		// 末尾换行，XmlUtil 截取时去掉最后一个字符
		return writer.append('\n').toString();
	}
}
