/*
 * Serializes one Notification2 to XML text through the W3C DOM API. init must succeed first: it
 * creates the factory, builder and document that toXml needs, and without them toXml logs and
 * returns null. toXml adds a notification root with notiID, notiTitle, notiBody, iconList, appID
 * and actionList children in that order. It fills the lists through appendIconList and
 * appendActionList, then turns the document into text with jupnp's XMLUtil.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.model.IconInfo;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NotiXmlWriter {
	private static final String TAG = "[MirrorLinkServer]" + NotiXmlWriter.class.getSimpleName();
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private Document document = null;

	/**
	 * Constant names are written verbatim as element names, so renaming or recasing one changes
	 * the XML output.
	 */
	private static enum NotiXmlTag {
		notification, notiID, notiTitle, notiBody, iconList, icon, mimetype, width, height, depth, url, appID, actionList, action, actionID, actionName, launchApp, Signature
	}

    /**
     * Each icon becomes an icon element with mimetype, width, height, depth and url children, with
     * the url text taken from getDescription(). An empty list leaves the iconList element empty.
     */
    private void appendIconList(Element nodeIconList, ArrayList<IconInfo> iconInfoList) {
		IconInfo icon;
        for (Iterator<IconInfo> itr = iconInfoList.iterator(); itr.hasNext();) {
			icon = itr.next();

			Element nodeIcon = document.createElement(NotiXmlTag.icon.toString());
			Element nodeMimeType = document.createElement(NotiXmlTag.mimetype.toString());
			nodeMimeType.appendChild(document.createTextNode(icon.getMimeType()));
			nodeIcon.appendChild(nodeMimeType);

			Element nodeWidth = document.createElement(NotiXmlTag.width.toString());
			nodeWidth.appendChild(document.createTextNode(Integer.toString(icon.getWidth())));
			nodeIcon.appendChild(nodeWidth);

			Element nodeHeight = document.createElement(NotiXmlTag.height.toString());
			nodeHeight.appendChild(document.createTextNode(Integer.toString(icon.getHeight())));
			nodeIcon.appendChild(nodeHeight);

			Element nodeDepth = document.createElement(NotiXmlTag.depth.toString());
			nodeDepth.appendChild(document.createTextNode(Integer.toString(icon.getDepth())));
			nodeIcon.appendChild(nodeDepth);

			Element nodeUrl = document.createElement(NotiXmlTag.url.toString());
			nodeUrl.appendChild(document.createTextNode(icon.getDescription()));
			nodeIcon.appendChild(nodeUrl);

			nodeIconList.appendChild(nodeIcon);
		}
	}

	/**
	 * Each action becomes an action element with actionID, actionName, launchApp and a nested
	 * iconList, in that order.
	 */
	private void appendActionList(Element nodeActionList, ArrayList<NotiAction> actions) {
		NotiAction action;
        for (Iterator<NotiAction> itr = actions.iterator(); itr.hasNext();) {
			action = itr.next();

			Element nodeAction = document.createElement(NotiXmlTag.action.toString());
			Element nodeActionId = document.createElement(NotiXmlTag.actionID.toString());
			nodeActionId.appendChild(document.createTextNode(action.getActionId()));
			nodeAction.appendChild(nodeActionId);

			Element nodeActionName = document.createElement(NotiXmlTag.actionName.toString());
			nodeActionName.appendChild(document.createTextNode(action.getActionName()));
			nodeAction.appendChild(nodeActionName);

			Element nodeLaunchApp = document.createElement(NotiXmlTag.launchApp.toString());
			// Written as the literal text true or false.
			nodeLaunchApp.appendChild(document.createTextNode(action.isLaunchApp() ? "true" : "false"));
			nodeAction.appendChild(nodeLaunchApp);

			Element nodeIconList = document.createElement(NotiXmlTag.iconList.toString());
			appendIconList(nodeIconList, action.getIcons());
			nodeAction.appendChild(nodeIconList);

			nodeActionList.appendChild(nodeAction);
		}
	}

	public String toXml(Notification2 notification) {
		// Stays null for a null notification, for an uninitialized writer, or when building fails.
		String xmlText = null;

		if (notification == null) {
			Log.e(TAG, "Invalid notification");
		} else if (factory == null || builder == null || document == null) {
			Log.e(TAG, "NotiXmlWriter not initialized properly");
		} else {
			try {
				// The root is appended to the document created in init, not to a fresh one.
				Element nodeNoti = document.createElement(NotiXmlTag.notification.toString());
				document.appendChild(nodeNoti);

				Element nodeNotiId = document.createElement(NotiXmlTag.notiID.toString());
				nodeNotiId.appendChild(document.createTextNode(notification.getNotiId()));
				nodeNoti.appendChild(nodeNotiId);

				Element nodeNotiTitle = document.createElement(NotiXmlTag.notiTitle.toString());
				nodeNotiTitle.appendChild(document.createTextNode(notification.getTitle()));
				nodeNoti.appendChild(nodeNotiTitle);

				Element nodeNotiBody = document.createElement(NotiXmlTag.notiBody.toString());
				nodeNotiBody.appendChild(document.createTextNode(notification.getBody()));
				nodeNoti.appendChild(nodeNotiBody);

				Element nodeIconList = document.createElement(NotiXmlTag.iconList.toString());
				appendIconList(nodeIconList, notification.getIcons());
				nodeNoti.appendChild(nodeIconList);

				Element nodeAppId = document.createElement(NotiXmlTag.appID.toString());
				nodeAppId.appendChild(document.createTextNode(notification.getAppId()));
				nodeNoti.appendChild(nodeAppId);

				Element nodeActionList = document.createElement(NotiXmlTag.actionList.toString());
				appendActionList(nodeActionList, notification.getActions());
				nodeNoti.appendChild(nodeActionList);

				// Text is produced only after the whole tree is built, so any exception leaves
				// xmlText null.
				xmlText = XMLUtil.documentToString(document);

			} catch (DOMException e) {
				Log.e(TAG, "DOMException in creating app list xml");
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "Exception in creating app list xml");
				e.printStackTrace();
			}
			Log.d(TAG, xmlText);
		}

		return xmlText;
	}

	/**
	 * Returns true when all three DOM objects were created; on ParserConfigurationException it
	 * returns false, and toXml then refuses to run.
	 */
	public boolean init() {
		boolean ret = false;

		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();
			ret = true;
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException in " + TAG + " init");
			e.printStackTrace();
		}

		return ret;
	}
}
