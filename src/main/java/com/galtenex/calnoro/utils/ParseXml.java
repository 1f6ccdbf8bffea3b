package com.galtenex.calnoro.utils;

import com.galtenex.calnoro.bean.YESSafe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.strings.NativeHelper;

/**
 * XML parsing helpers
 */

public class ParseXml {

	/**
	 * Fills the named fields of obj, in order, with the text of the root
	 * element's child nodes.
	 * 
	 * @param rule
	 *            field names, in node order
	 * @param is
	 *            XML input stream
	 * @param obj
	 *            object to fill
	 * @return obj
	 * 
	 * @throws Exception
	 */
	public static Object parseXml(String[] rule, InputStream is, Object obj) throws Exception {
		Field field;
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document doc;
		Element root;
		NodeList nodeList;
		if (obj == null)
			throw new Exception("obj is null");
		try {

			factory = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPE declarations stops entity expansion. Parsers without this
				// feature fall back to not expanding entity references.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				factory.setExpandEntityReferences(false);
			}
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
			root = doc.getDocumentElement();
			nodeList = root.getChildNodes();
			// Starts at -1 so the first rule name maps to child node 0. Rule order must match node
			// order, and whitespace text nodes count as child nodes too.
			int count = -1;
			for (String fieldName : rule) {
				++count;
				if (nodeList != null) {
					// A rule name that the object's class does not declare throws
					// NoSuchFieldException, which reaches the caller.
					field = obj.getClass().getDeclaredField(fieldName);
					if (field != null) {
						field.setAccessible(true);
						field.set(obj, nodeList.item(count).getTextContent());
						field.setAccessible(false);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		}

		return obj;
	}

	/**
	 * Parses the XML stream into a YESSafe.
	 * 
	 * @param is
	 *            XML input stream
	 * @return the filled YESSafe
	 * @throws Exception
	 */
	public static YESSafe parseXml(InputStream is) throws Exception {

		// Fourteen names: the first is decoded, followed by column1 to column13. They are filled
		// from the first fourteen child nodes in order.
		String[] columnRule = { NativeHelper.decode(1962), "column1", "column2", "column3", "column4", "column5", "column6", "column7", "column8", "column9", "column10", "column11", "column12", "column13" };
		return (YESSafe) parseXml(columnRule, is, new YESSafe());
	}

	/**
	 * Maps each child node name of the root element to its text.
	 * 
	 * @param data
	 *            XML bytes
	 * @return node name to text content
	 * @throws Exception
	 */
	public static Map<String, Object> parseXml(byte[] data) throws Exception {

		InputStream is = new ByteArrayInputStream(data);
		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		Document doc;
		Element root;
		NodeList nodeList;

		factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			factory.setExpandEntityReferences(false);
		}
		builder = factory.newDocumentBuilder();
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			doc = builder.parse(is);
			root = doc.getDocumentElement();
			nodeList = root.getChildNodes();

			// A repeated node name keeps the text of the last node. Whitespace text nodes are
			// stored too, under the DOM name "#text".
			for (int i = 0; i < nodeList.getLength(); ++i) {
				map.put(nodeList.item(i).getNodeName(), nodeList.item(i).getTextContent());
			}

		} catch (Exception e) {
			throw e;
		}

		return map;
	}

}
