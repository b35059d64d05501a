/*
 * Helpers for reading W3C DOM elements that try the namespace-aware lookup first and fall back to
 * the plain name when it finds nothing.
 */
package selsavan.reader.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlUtil {
	
	/**
	 * Returns null when neither the namespaced nor the plain attribute exists.
	 */
	public static String getAttributeValue(Element e, String namespace, String attName) {
		Attr attribute = e.getAttributeNodeNS(namespace, attName);
		if (attribute == null) {
			attribute = e.getAttributeNode(attName);
		}
		return attribute == null ? null : attribute.getNodeValue();
	}
	
	public static List<String> getChildTextList(Element e, String namespace, String childName) {
		// getElementsByTagNameNS matches all descendants, not only direct children, so nested
		// elements of the same name are included.
		NodeList children = e.getElementsByTagNameNS(namespace, childName);
		if (children.getLength() == 0) {
			children = e.getElementsByTagName(childName);
		}
		List<String> textList = new ArrayList<String>(children.getLength());
		for (int i = 0; i < children.getLength(); i++) {
			textList.add(getTextContent((Element)children.item(i)));
		}
		return textList;
	}

	public static Element getFirstElement(Element e, String namespace, String childName) {
		NodeList children = e.getElementsByTagNameNS(namespace, childName);
		if (children.getLength() == 0) {
			children = e.getElementsByTagName(childName);
		}
		return children.getLength() == 0 ? null : (Element) children.item(0);
	}

	/**
	 * fetch all the child TEXT nodes of the given node.
	 */
	public static String getTextContent(Element e) {
		if (e == null) return null;
		StringBuilder buf = new StringBuilder();
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child == null) continue;
			if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
				buf.append(((Text)child).getData());
			}
		}
		return buf.toString().trim();
	}
	
}
