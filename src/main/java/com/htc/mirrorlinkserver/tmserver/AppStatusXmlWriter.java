/*
 * Serializes an AppStatusList into appStatusList XML. init creates the DOM builder and an empty
 * document. buildAppStatusXml then appends the root element and adds one appStatus per entry,
 * holding its appID and a status element per profile. It returns the serialized document without
 * signing it or altering the text.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppStatusXmlWriter {

	private final String logTag = "[MirrorLinkServer]" + AppStatusXmlWriter.class.getSimpleName();
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private Document document = null;
	
	private static enum AppStatusTag {
		appStatusList, appStatus, appID, status, profileID, statusType
	}
	
	private void addStatuses(AppStatus appStatus, Element appStatusElement) {
		
		// Profile order follows the Hashtable key set and is unspecified. statusType is always
		// present because a Hashtable cannot hold null values.
		Hashtable<Integer, String> statuses = appStatus.getStatuses(); 
		Set<Integer> profileIdSet = statuses.keySet();
		
		for (Integer profileId : profileIdSet) {
			
			Element statusElement = XmlElements.createEmptyElement(document, AppStatusTag.status.toString(), appStatusElement);
			XmlElements.createIntElement(document, AppStatusTag.profileID.toString(), profileId, statusElement);
			XmlElements.createTextElement(document, AppStatusTag.statusType.toString(), statuses.get(profileId), statusElement);

		}
		
	}
	
	private void addAppStatuses(ArrayList<AppStatus> apps, Element appStatusListElement) {
		
		for (AppStatus app : apps) {
			
			Element appStatusElement = XmlElements.createEmptyElement(document, AppStatusTag.appStatus.toString(), appStatusListElement);
			// appID is eight-digit hex, e.g. 7 becomes 0x00000007, while profileID in addStatuses
			// is plain decimal.
			XmlElements.createHexIntElement(document, AppStatusTag.appID.toString(), app.getAppId(), appStatusElement, true);
			addStatuses(app, appStatusElement);
			
		}
		
	}

	/**
	 * Returns null for a null or empty list, or when init has not succeeded, so callers get no
	 * document rather than an empty appStatusList.
	 */
	public String buildAppStatusXml(AppStatusList appStatusList) {

		String xmlString = null;
		
		if (appStatusList == null) {
			Log.e(logTag, "Invalid application status list");
			return xmlString;
		}
		
		ArrayList<AppStatus> appStatuses = appStatusList.getApps();
		
		if ((appStatuses == null) || (appStatuses.size() <= 0)) {
			Log.e(logTag, "Empty application status list");
			return xmlString;
		}

		if (factory != null && builder != null && document != null) {
			try {
				
				Element appStatusListElement = document.createElement(AppStatusTag.appStatusList.toString());
				document.appendChild(appStatusListElement);
				
				addAppStatuses(appStatuses, appStatusListElement);
				xmlString = XMLUtil.documentToString(document);
				
			} catch (DOMException domEx) {
				
				Log.e(logTag, "DOMException in creating app status list xml");
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
			}
		} else {
			
			Log.e(logTag, "AppStatusXmlWriter not initialized properly");
			
		}
		
		return xmlString;

	}

	/**
	 * Must succeed before buildAppStatusXml; on a configuration failure it logs and returns false.
	 */
	public boolean init() {
		boolean initSuccess = false;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();
			initSuccess = true;
		} catch (ParserConfigurationException e) {
			Log.e(logTag, "ParserConfigurationException in AppStatusXmlWriter init");
			e.printStackTrace();
		}
		return initSuccess;
	}
	
}
