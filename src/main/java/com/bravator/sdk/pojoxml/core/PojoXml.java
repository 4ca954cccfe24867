/*
 * Converts objects to and from XML through one XStream instance that is limited to the types
 * passed to the constructor.
 */
package com.bravator.sdk.pojoxml.core;

import com.thoughtworks.xstream.XStream;

/**
 * 实体与XML的相互转换, 由XStream完成
 */
public class PojoXml {

	private final XStream xstream = new XStream();

	/**
	 * @param types 可以转换的实体类, 以类名作为XML元素名
	 */
	PojoXml(Class<?>... types) {
		// allowTypes lets XStream read only these classes from XML; alias makes each class's
		// simple name its element name.
		xstream.allowTypes(types);
		for (Class<?> type : types) {
			xstream.alias(type.getSimpleName(), type);
		}
	}

	public String getXml(Object pojo) {
		return xstream.toXML(pojo);
	}

	public Object getPojo(String xml, Class<?> type) {
		// type.cast throws ClassCastException when the XML holds a different allowed type than the
		// one requested.
		return type.cast(xstream.fromXML(xml));
	}
}
