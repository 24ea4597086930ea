/*
 * Offers static helpers for building the server's XML. The three entry points each create a fresh
 * writer, initialise it and return its XML, or return null when initialisation fails, so every
 * call gets its own document. The element builders create a tagged child, append it to the given
 * parent and return it. When the document, tag name or parent is null, or for text elements the
 * text, they add nothing and return null.
 */
package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.ContentGroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlElements {

	public static String enumToXml(ContentGroup group) {
		
		AppCertXmlWriter writer = new AppCertXmlWriter();
		
		if (writer.initDocumentBuilder()) {
			return writer.createSignedXml(group);
		}
		
		return null;
		
	}
	
	public static String appListToXml(ApplicationRegistry trustedAppList) {
		
		AppListXmlWriter writer = new AppListXmlWriter();
		
		if (writer.init()) {
			return writer.buildAppListXml(trustedAppList);
		}
		
		return null;
		
	}
	
	public static String appStatusListToXml(AppStatusList statusList) {
		
		AppStatusXmlWriter writer = new AppStatusXmlWriter();
		
		if (writer.init()) {
			return writer.buildAppStatusXml(statusList);
		}
		
		return null;
		
	}
	
	public static Element createIntElement(Document document, String tagName, int intToSet, Element parent) {
		
		Element element = null;
		
		if ((document != null) && (tagName != null) && (parent != null)) {
			
			element = document.createElement(tagName);
			element.appendChild(document.createTextNode(Integer.toString(intToSet)));
			parent.appendChild(element);
			
		}
		
		return element;
		
	}
	
	public static Element createHexIntElement(Document document, String tagName, int intToSet, Element parent, boolean prefix0) {

		Element element = null;
		
		if ((document != null) && (tagName != null) && (parent != null)) {
			
			element = document.createElement(tagName);
			// prefix0 pads to eight hex digits: 26 gives 0x0000001A with padding and 0x1A without.
			// Negative ints print as two's complement, e.g. -1 gives 0xFFFFFFFF.
			element.appendChild(document.createTextNode(String.format(prefix0 ? "0x%08X" : "0x%X", intToSet)));
			parent.appendChild(element);
			
		}
		
		return element;
		
	}

	public static Element createHexLongElement(Document document, String tagName, long longToSet, Element parent, boolean prefix0) {

		Element element = null;
		
		if ((document != null) && (tagName != null) && (parent != null)) {
			
			element = document.createElement(tagName);
			// Padding sets a minimum of eight digits, so longs above 0xFFFFFFFF print longer, and
			// -1L gives sixteen F digits.
			element.appendChild(document.createTextNode(String.format(prefix0 ? "0x%08X" : "0x%X", longToSet)));
			parent.appendChild(element);
			
		}
		
		return element;
		
	}
	
	public static Element createTextElement(Document document, String tagName, String textToSet, Element parent) {
		
		Element element = null;
		
		// Null text skips the element entirely, which is how optional fields disappear from the
		// output.
		if ((document != null) && (tagName != null) && (textToSet != null) && (parent != null)) {
			
			element = document.createElement(tagName);
			element.appendChild(document.createTextNode(textToSet));
			parent.appendChild(element);
			
		}
		
		return element;
		
	}
	
	public static Element createEmptyElement(Document document, String tagName, Element parent) {
		
		Element element = null;
		
		if ((document != null) && (tagName != null) && (parent != null)) {
			
			element = document.createElement(tagName);
			parent.appendChild(element);
			
		}
		
		return element;
		
	}

}
