/*
 * Turns an application registry into the signed appList XML document. init creates the DOM builder
 * and one empty document, which buildAppListXml then fills. It sorts the applications, adds an app
 * element for each valid one through addApps and its helpers, serializes the document, strips the
 * XML declaration, and inserts a signature from XmlSigner just before the closing appList tag. The
 * XmlElements helpers skip null text values, so optional fields are left out of the output. init
 * must succeed before buildAppListXml; otherwise that method logs and returns null.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.ChannelConfig;
import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.KeyPairHolder;
import com.htc.mirrorlinkserver.model.ProtocolInfo;
import com.htc.mirrorlinkserver.model.SessionInfo;
import com.htc.mirrorlinkserver.model.TimestampedStatus;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.XMLUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppListXmlWriter {

	private final String logTag = "[MirrorLinkServer]" + AppListXmlWriter.class.getSimpleName();
	/**
	 * Set by init. buildAppListXml checks all three for null and produces nothing until init has
	 * succeeded.
	 */
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private Document document = null;
	
	// XML tags
	public enum XmlTag {
		/**
		 * Constant names become element names verbatim through toString, so renaming a constant
		 * changes the emitted tag. The order of constants here does not affect the output, which
		 * follows the call order in addApps.
		 */
		appList, app, appID, name, variant, providerName, providerURL, description, iconList, icon, mimetype, width, height, depth, url, allowedProfileIDs,
		remotingInfo, protocolID, format, direction, audioIPL, audioMPL, appCertificateURL, appInfo, appCategory, trustLevel, displayInfo, contentCategory,
		contentRules, orientation, audioInfo, audioType, resourceStatus
	}
	
	/**
	 * Writes the appInfo block. appCategory carries the status timestamp as zero-padded hex, e.g.
	 * 255 becomes 0x000000FF. A trustLevel holding the status value in unpadded hex is added only
	 * for apps that are not enabled. A null appInfo leaves no element at all.
	 */
	private void addAppInfo(TimestampedStatus appInfo, Element appElement, Application app) {
		
		if (appInfo == null) {
			return;
		}
		
		Element appInfoElement = XmlElements.createEmptyElement(document, XmlTag.appInfo.toString(), appElement);
		XmlElements.createHexLongElement(document, XmlTag.appCategory.toString(), appInfo.getTimestamp(), appInfoElement, true);
		
		if (!app.isEnabled()) {
			XmlElements.createHexIntElement(document, XmlTag.trustLevel.toString(), appInfo.getStatus(), appInfoElement, false);			
		}

	}
	
	/**
	 * Writes audioInfo, with audioType from the session name and contentCategory from the start
	 * time in unpadded hex. When the session name is null the whole block is dropped rather than
	 * written half-filled.
	 */
	private void addAudioInfo(SessionInfo audioInfo, Element appElement) {
		
		if (audioInfo != null) {
			
			String audioType = audioInfo.getSessionName();
			if (audioType == null) {
				Log.i(logTag, "Skipping invalid audio info");
				return;
			}
			
			Element audioInfoElement = XmlElements.createEmptyElement(document, XmlTag.audioInfo.toString(), appElement);

			XmlElements.createTextElement(document, XmlTag.audioType.toString(), audioType, audioInfoElement);
			XmlElements.createHexLongElement(document, XmlTag.contentCategory.toString(), audioInfo.getStartTime(), audioInfoElement, false);
			
		}
		
	}
	
	/**
	 * Writes displayInfo, with contentCategory from the timeout and trustLevel from the level,
	 * both as unpadded hex, e.g. 16 becomes 0x10.
	 */
	private void addDisplayInfo(ChannelConfig displayInfo, Element appElement) {
		
		if (displayInfo != null) {
			
			Element displayInfoElement = XmlElements.createEmptyElement(document, XmlTag.displayInfo.toString(), appElement);

			XmlElements.createHexLongElement(document, XmlTag.contentCategory.toString(), displayInfo.getTimeout(), displayInfoElement, false);
			XmlElements.createHexIntElement(document, XmlTag.trustLevel.toString(), displayInfo.getLevel(), displayInfoElement, false);
			
		}
		
	}
	
	/**
	 * Writes remotingInfo. protocolID is always non-null here because addApps skips apps without
	 * one.
	 */
	private void addRemotingInfo(ProtocolInfo remotingInfo, Element appElement) {
		
		if (remotingInfo != null) {
			
			Element remoteInfoElement = XmlElements.createEmptyElement(document, XmlTag.remotingInfo.toString(), appElement);
			
			XmlElements.createTextElement(document, XmlTag.protocolID.toString(), remotingInfo.getProtocolId(), remoteInfoElement);			
			// format is emitted only for the RTP, CDB and DAP protocols; a null format is then
			// dropped by createTextElement.
			if ("RTP".equals(remotingInfo.getProtocolId()) || "CDB".equals(remotingInfo.getProtocolId()) || "DAP".equals(remotingInfo.getProtocolId())) {
				XmlElements.createTextElement(document, XmlTag.format.toString(), remotingInfo.getFormat(), remoteInfoElement);
			}
			XmlElements.createTextElement(document, XmlTag.direction.toString(), remotingInfo.getDirection(), remoteInfoElement);
			// The audio payload lists apply only to RTP streams whose direction is exactly "in";
			// the null check guards the equals call.
			if ("RTP".equals(remotingInfo.getProtocolId()) && (remotingInfo.getDirection() != null) && (remotingInfo.getDirection().equals("in"))) {
				XmlElements.createTextElement(document, XmlTag.audioIPL.toString(), remotingInfo.getAudioIpl(), remoteInfoElement);
				XmlElements.createTextElement(document, XmlTag.audioMPL.toString(), remotingInfo.getAudioMpl(), remoteInfoElement);
			}
			
		}
		
	}
	
	/**
	 * Creates iconList only when at least one icon is given. Each icon needs a mime type, nonzero
	 * width and height and a URL, while a depth of 0 is accepted. If every icon is skipped, an
	 * empty iconList element still remains.
	 */
	private void addIconList(ArrayList<IconInfo> iconList, Element appElement) {
		
		if ((iconList != null) && (iconList.size() > 0)) {
			
    		Element iconListElement = XmlElements.createEmptyElement(document, XmlTag.iconList.toString(), appElement);
    		
			for (IconInfo icon : iconList) {
				
				String mimeType = icon.getMimeType();
				int width = icon.getWidth();
				int height = icon.getHeight();
				int depth = icon.getDepth();
				// The icon URL is read from the icon's description field.
				String url = icon.getDescription();
				
				if ((mimeType == null) || (width == 0) || height == 0 || url == null) {
					Log.i(logTag, "Skipping invalid icon.");
					continue;
				}
		        
				Element iconElement = XmlElements.createEmptyElement(document, XmlTag.icon.toString(), iconListElement);
				
				XmlElements.createTextElement(document, XmlTag.mimetype.toString(), mimeType, iconElement);
				XmlElements.createIntElement(document, XmlTag.width.toString(), width, iconElement);
				XmlElements.createIntElement(document, XmlTag.height.toString(), height, iconElement);
				XmlElements.createIntElement(document, XmlTag.depth.toString(), depth, iconElement);
				XmlElements.createTextElement(document, XmlTag.url.toString(), url, iconElement);
					
			}

		}
		
	}

	/**
	 * Emits one app element per valid application, with children in a fixed order: appID, name,
	 * variant, providerName, providerURL, description, iconList, allowedProfileIDs, remotingInfo,
	 * appCertificateURL, appInfo, displayInfo, audioInfo, resourceStatus. Text fields that are
	 * null are left out.
	 */
	private void addApps(List<Application> appList, Element parentElement) {
		
		for (Application app : appList) {
			
			// Each local is read from the Application getter beside it and written under the tag
			// matching the local's name, e.g. getTitle fills variant and getUrl fills
			// appCertificateURL.
			int id = app.getId();
			String packageName = app.getPackageName();
			String variantName = app.getTitle();
			String providerName = app.getDescription();
			String providerUrl = app.getIconUrl();
			String description = app.getAuthor();
			String allowedProfileIDs = app.getVersionName();
			ProtocolInfo remotingInfo = app.getSettings();
			String appCertificateUrl = app.getUrl();
			TimestampedStatus appInfo = app.getConfig();
			ChannelConfig displayInfo = app.getInfo();
			SessionInfo audioInfo = app.getDetails();
			String resourceStatus = app.getLocation();
			
			// An ID of 0, a missing package name or a missing remoting protocol makes the entry
			// unusable. The whole app is then skipped and logged instead of producing a partial
			// element.
			if ((id == 0) || (packageName == null) || (remotingInfo == null) || (remotingInfo.getProtocolId() == null)) {
				Log.i(logTag, "Skipping invalid application with ID : " + id);
				continue;
			}
			
			Element appElement = XmlElements.createEmptyElement(document, XmlTag.app.toString(), parentElement);
			
			// The ID is written as eight-digit hex, e.g. 42 becomes 0x0000002A.
			XmlElements.createHexIntElement(document, XmlTag.appID.toString(), id, appElement, true);	
			XmlElements.createTextElement(document, XmlTag.name.toString(), packageName, appElement);
			XmlElements.createTextElement(document, XmlTag.variant.toString(), variantName, appElement);
			XmlElements.createTextElement(document, XmlTag.providerName.toString(), providerName, appElement);
			XmlElements.createTextElement(document, XmlTag.providerURL.toString(), providerUrl, appElement);
			XmlElements.createTextElement(document, XmlTag.description.toString(), description, appElement);
			
			addIconList(app.getItems(), appElement);
			
			XmlElements.createTextElement(document, XmlTag.allowedProfileIDs.toString(), allowedProfileIDs, appElement);
			
			addRemotingInfo(remotingInfo, appElement);
			
			XmlElements.createTextElement(document, XmlTag.appCertificateURL.toString(), appCertificateUrl, appElement);
			
			addAppInfo(appInfo, appElement, app);
			
			addDisplayInfo(displayInfo, appElement);
			
			addAudioInfo(audioInfo, appElement);
			
			XmlElements.createTextElement(document, XmlTag.resourceStatus.toString(), resourceStatus, appElement);
			
		}	

	}

	/**
	 * Returns null for a null registry or list, or when init has not run. An empty list still
	 * yields a signed appList with no app children. If the private key or signature is
	 * unavailable, the unsigned XML is returned.
	 */
	public String buildAppListXml(ApplicationRegistry appListTrustedOnly) {

		String xmlString = null;
		
		if (appListTrustedOnly == null) {
			Log.e(logTag, "Invalid application list");
			return xmlString;
		}
		
		ArrayList<Application> appList = appListTrustedOnly.getApplications();
		
		if (appList == null) {
			Log.e(logTag, "Empty application list");
			return xmlString;
		}

		// Sorts by the Application natural ordering, so apps appear in that order in the document.
		// This reorders the list obtained from the registry.
		Collections.sort(appList);
		
		if (factory != null && builder != null && document != null) {
			try {
				
				Element appListElement = document.createElement(XmlTag.appList.toString());
				// The same id string is passed to XmlSigner.sign below, so both must change
				// together.
				appListElement.setAttribute("xml:id", "mlServerAppList");
				
				document.appendChild(appListElement);
				
				addApps(appList, appListElement);
				
				xmlString = XMLUtil.documentToString(document);
				// Removes the <?xml ... ?> declaration and surrounding whitespace so the string
				// starts at the appList element. Signing and insertion below work on this stripped
				// text.
				xmlString = xmlString.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
				
				// Append signature element
				
				PrivateKey privateKey = KeyPairHolder.getPrivateKey();

				if ((xmlString == null) || (privateKey == null)) {
					Log.e(logTag, "Invalid AppList XML String or Private Key");
					return xmlString;
				}

				String xmlSignature = XmlSigner.sign(xmlString, XmlTag.appList.toString(), "mlServerAppList", "AppListSignature", privateKey);

				if(xmlSignature == null) {
					Log.e(logTag, "Invalid Signature XML String");
					return xmlString;
				}
				
				// The signature goes just before the closing tag, making it the last child of
				// appList; for "<appList>...</appList>", insertAt points at "</appList>".
				int insertAt = xmlString.indexOf("</" + XmlTag.appList.toString() + ">");
				
				if (insertAt == -1) {
					Log.e(logTag, "Cannot find appList element in XML");
					return xmlString;
				}
				
				StringBuilder stringBuilder = new StringBuilder(xmlString);
				stringBuilder.insert(insertAt, xmlSignature);
				
				xmlString = stringBuilder.toString();
				
			} catch (DOMException domEx) {
				
				Log.e(logTag, "DOMException in creating app list xml");
				
			} catch (Exception e) {
				
				// Any other failure, including one from serialization or signing, is printed, and
				// whatever xmlString held at that point is returned, possibly null or unsigned.
				e.printStackTrace();
				
			}
		} else {
			
			Log.e(logTag, "AppListXmlWriter not initialized properly");
			
		}
		
		return xmlString;

	}

	/**
	 * Must be called before buildAppListXml. It returns false, and leaves the fields unusable,
	 * when no DOM builder can be configured.
	 */
	public boolean init() {
		boolean initSuccess = false;
		try {
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();
			initSuccess = true;
		} catch (ParserConfigurationException e) {
			Log.e(logTag, "ParserConfigurationException in AppListXmlWriter init");
			e.printStackTrace();
		}
		return initSuccess;
	}
	
}
