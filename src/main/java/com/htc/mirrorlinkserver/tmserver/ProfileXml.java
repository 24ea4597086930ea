/*
 * Turns a profile into ClientProfile XML text and back, handing parsing to ProfileXmlParser and
 * document building to ProfileXmlWriter. The ElementName constants are the tag names both sides
 * use, so renaming one changes what is written and what is recognised. For a profile version at or
 * above Version(1, 2), toXml also signs the serialized text and places the signature inside the
 * root element.
 */
package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.KeyPairHolder;
import com.htc.mirrorlinkserver.model.Version;

import java.security.PrivateKey;

import org.jupnp.model.XMLUtil;
import org.w3c.dom.Document;

/**
 * Class giving access to ClientProfile Xml.
 */
public class ProfileXml {

	/**
	 * Constant names must match the XML tag spelling exactly, because both the parser's lookup
	 * table and the writer's element names come from toString.
	 */
	public enum ElementName {
		clientProfile, clientID, friendlyName, manufacturer, modelName, modelNumber, iconPreference, mimetype, width, height, depth, connectivity, bluetooth, bdAddr, startConnection, wifi, macAddr, ssid, roles, protectionList, protection, protocol, passKey, rtpStreaming, payloadType, audioIPL, audioMPL, contentRules, rule, ruleId, ruleValue, services, notification, notiUiSupport, maxActions, actionNameMaxLength, notiTitleMaxLength, notiBodyMaxLength, mirrorLinkVersion, majorVersion, minorVersion, presentations, presentation, misc, driverDistractionSupport;
	};

	/**
	 * Parses ClientProfile Xml.
	 * 
	 * <p>
	 * Populates a {@link com.htc.mirrorlinkserver.tmserver.ApplicationInfo2}
	 * object with the client profile.
	 * 
	 * @param profileXml
	 *            XML describing the client profile
	 * @param applicationInfo
	 *            blank profile object to be populated
	 */
	public static ApplicationInfo2 parseClientProfile(String profileXml, ApplicationInfo2 applicationInfo) {
		ProfileXmlParser profileXmlParser = new ProfileXmlParser();
		// Returns the populated profile, or null when an argument is null or parsing fails.
		return profileXmlParser.parseProfile(profileXml, applicationInfo);
	}

	/**
	 * Composes ClientProfile Xml from
	 * {@link com.htc.mirrorlinkserver.tmserver.ApplicationInfo2}.
	 * 
	 * @param applicationInfo
	 *            the client profile
	 */
	public static String toXml(ApplicationInfo2 applicationInfo) {
		String xmlString = null;
		ProfileXmlWriter profileXmlWriter = new ProfileXmlWriter();
		Document xmlDocument = profileXmlWriter.toDocument(applicationInfo);

		if (xmlDocument != null) {
			try {
				xmlString = XMLUtil.documentToString(xmlDocument);

				if (applicationInfo.getAppCertificate() != null) {
					// Signs only when the profile version compares at or above Version(1, 2);
					// older profiles get the plain string.
					if (applicationInfo.getAppCertificate().compareVersion(new Version(1, 2)) >= 0) {
						PrivateKey privateKey = KeyPairHolder.getPrivateKey();
						if (privateKey == null)
							throw new Exception("Invalid Private Key");

						String signedXml = XmlSigner.sign(xmlString, ElementName.clientProfile.toString(), "", "deviceSignature", privateKey);
						if (signedXml == null)
							throw new Exception("Invalid Signature XML String");

						// The signature goes just before the closing root tag, so it becomes the
						// last child of clientProfile.
						int pos = xmlString.indexOf("</" + ElementName.clientProfile.toString() + ">");
						if (pos == -1)
							throw new Exception("Cannot find clientProfile element in XML");

						StringBuilder stringBuilder = new StringBuilder(xmlString);
						stringBuilder.insert(pos, signedXml);
						xmlString = stringBuilder.toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return xmlString;
	}
}
