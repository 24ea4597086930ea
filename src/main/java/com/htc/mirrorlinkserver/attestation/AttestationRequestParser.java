/*
 * Parses an XML attestation request with a SAX parser and copies its values into an
 * AttestationRequest that the caller supplies. parse builds the parser and the map from element
 * names to enum constants, then the SAX callbacks take over. startElement clears the text buffer
 * and counts each recognised element, characters gathers the text, and endElement converts that
 * text and calls the matching setter. After parsing, the request counts as complete only when the
 * number of recognised start tags equals the number of element kinds.
 */
package com.htc.mirrorlinkserver.attestation;

import android.net.ParseException;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AttestationRequestParser extends DefaultHandler {
	private static final String logTag = "[MirrorLinkServer]" + AttestationRequestParser.class.getSimpleName();
	/**
	 * Counts recognised start tags and only ever grows, so isComplete needs exactly seven. A
	 * request with each of the seven names once gives 7 and passes; a repeated nonce gives 8 and
	 * fails.
	 */
	private int elementDepth = 0;
	private AttestationRequest request = null;
	private HashMap<String, RequestElement> elementsByName = null;
	/**
	 * Reset at each start tag, so endElement sees only the text gathered since the latest start
	 * tag, which for a leaf element is its own text.
	 */
	private String textBuffer = "";
	private SAXParser parser = null;
	
	private enum RequestElement {
		attestationRequest, version, majorVersion, minorVersion, trustRoot, nonce, componentID
	}
	public AttestationRequestParser() {
		super();
	}
	
	private boolean initParser() {
		boolean success = false;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			parser = factory.newSAXParser();
			parser.getXMLReader().setContentHandler(this);
			success = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Keys are the enum constant names, so element names in the XML must match them exactly,
	 * including the casing of componentID.
	 */
	private void initElementMap() {
		RequestElement[] elements = RequestElement.values();
		this.elementsByName = new HashMap<String, RequestElement>();
		
		for (RequestElement element : elements) {
			elementsByName.put(element.toString(),  element);
		}
	}	
	
	private boolean isComplete() {
		return (elementDepth == RequestElement.values().length);
	}

	/**
	 * Returns false when either argument is null, the parser cannot be built, parsing throws, or
	 * the element count check fails. Values set before a failure stay in outputRequest.
	 */
	public boolean parse(byte[] buffer, AttestationRequest outputRequest) {
		boolean success = false;
		if (outputRequest != null && buffer != null) {
			success = initParser();
			if (!success ) {
				Log.e(logTag, "Error in initialising parser");
			} else {
				this.request = outputRequest;
				initElementMap();
				ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
				try {
					parser.parse(inputStream, this);
				} catch (ParseException e) {
						e.printStackTrace();  
						return false;
				} catch (SAXException e) {
						e.printStackTrace();
						return false;
				} catch (IOException e) {
						e.printStackTrace();
						return false;
				} catch (IllegalArgumentException e) {
						e.printStackTrace();
						return false;
				}
				
				success = isComplete();
			}			
		}
		return success;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		textBuffer +=  new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName){
		RequestElement element = elementsByName.get(qName);
		if (null == element) {
			return;
		}
		
		switch (element) {
		case majorVersion:
			// Non-numeric text throws NumberFormatException, which is a subclass of
			// IllegalArgumentException, so parse catches it and returns false.
			request.setMajorVersion(Integer.parseInt(textBuffer.trim()));
			break;

		case minorVersion:
			request.setMinorVersion(Integer.parseInt(textBuffer.trim()));
			break;

		case nonce:
			// Flag 0 is Base64.DEFAULT, and the text is decoded without trimming.
			byte[] nonce = Base64.decode(textBuffer, 0);
			request.setNonce(nonce);
			break;

		case trustRoot:
			byte[] trustRoot = Base64.decode(textBuffer.getBytes(), 0);
			request.setTrustRoot(trustRoot);	
			break;

		// The ID is stored untrimmed, so any whitespace around it inside the element stays part of
		// the value.
		case componentID:
			request.setComponentId(textBuffer);
			break;
			
		default:
			break;
		}		
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		textBuffer = "";
		RequestElement element = elementsByName.get(qName);
		if (null == element) {
			// Unknown element.. ignoring
		} else {
			// Every recognised element adds one to the count, including the container elements
			// attestationRequest and version.
			switch (element) {	
			case attestationRequest:
				elementDepth+=1;
				break;
				
			case version:
				elementDepth+=1;
				break;
				
			case majorVersion:
				elementDepth+=1;
				break;
				
			case minorVersion:
				elementDepth+=1;
				break;
				
			case trustRoot:
				elementDepth+=1;
				break;
				
			case componentID:
				elementDepth+=1;
				break;
				
			case nonce:
				elementDepth+=1;
				break;
		
			default:
				break;			
			}
		}
	}
}
