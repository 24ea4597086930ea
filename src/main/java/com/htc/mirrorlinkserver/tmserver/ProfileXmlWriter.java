package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.Version;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class which is used to compose the ClientProfile Xml document from
 * {@link ApplicationInfo2}.
 */
public class ProfileXmlWriter {
	private static final String TAG = "[MirrorLinkServer]" + ProfileXmlWriter.class.getSimpleName();

	/**
	 * Returns the same document it was given, after buildClientProfile has filled it.
	 */
	private Document buildDocument(Document document, ApplicationInfo2 applicationInfo) {
		return buildClientProfile(document, applicationInfo);
	}

	/**
	 * Writes one rule element per entry, each holding ruleId and ruleValue. An empty list still
	 * yields an empty contentRules element.
	 */
	private void appendContentRules(Document document, Element parentElement,
			ApplicationInfo2 applicationInfo) {
		Element contentRulesElement = document.createElement(ProfileXml.ElementName.contentRules.toString());
		parentElement.appendChild(contentRulesElement);

		List<ApplicationInfo2.ProfileEntry> profiles = applicationInfo.getProfiles();
		for (ApplicationInfo2.ProfileEntry entry : profiles) {
			Element ruleElement = document.createElement(ProfileXml.ElementName.rule.toString());
			contentRulesElement.appendChild(ruleElement);

			Element ruleIdElement = document.createElement(ProfileXml.ElementName.ruleId.toString());
			ruleElement.appendChild(ruleIdElement);

			// The id is written as decimal text, so entry id 3 becomes a ruleId element with text
			// 3.
			ruleIdElement.appendChild(document.createTextNode(String.valueOf(entry.getProfileId())));
			Element ruleValueElement = document.createElement(ProfileXml.ElementName.ruleValue.toString());
			ruleElement.appendChild(ruleValueElement);
			ruleValueElement.appendChild(document.createTextNode(entry.getValue()));
		}
	}

	/**
	 * Returns null when no DocumentBuilder can be made with the default configuration.
	 */
	private Document createDocument(ApplicationInfo2 applicationInfo) {
		Document xmlDocument = null;
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			xmlDocument = documentBuilder.newDocument();
			xmlDocument = buildDocument(xmlDocument, applicationInfo);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		return xmlDocument;
	}

	/**
	 * The root is appended first, so every later element lands under the single clientProfile
	 * element.
	 */
	private Document buildClientProfile(Document xmlDocument, ApplicationInfo2 applicationInfo) {
		Element profileElement = xmlDocument.createElement(ProfileXml.ElementName.clientProfile.toString());
		xmlDocument.appendChild(profileElement);

		Element clientIDElement = xmlDocument.createElement(ProfileXml.ElementName.clientID.toString());
		// clientID is written unconditionally, unlike the optional identity fields below.
		clientIDElement.appendChild(xmlDocument.createTextNode(applicationInfo.getName()));
		profileElement.appendChild(clientIDElement);

		if (applicationInfo.getVariant() != null) {
			Element friendlyNameElement = xmlDocument.createElement(ProfileXml.ElementName.friendlyName.toString());
			friendlyNameElement.appendChild(xmlDocument.createTextNode(applicationInfo.getVariant()));
			profileElement.appendChild(friendlyNameElement);
		}
		// manufacturer is left out when empty as well as when null. friendlyName, modelName and
		// modelNumber are left out only when null, so an empty friendlyName still produces an
		// empty element.
		if (applicationInfo.getProviderName() != null && !applicationInfo.getProviderName().equals("")) {
			Element manufacturerElement = xmlDocument.createElement(ProfileXml.ElementName.manufacturer.toString());
			manufacturerElement.appendChild(xmlDocument.createTextNode(applicationInfo.getProviderName()));
			profileElement.appendChild(manufacturerElement);
		}
		if (applicationInfo.getProviderUrl() != null) {
			Element modelNameElement = xmlDocument.createElement(ProfileXml.ElementName.modelName.toString());
			modelNameElement.appendChild(xmlDocument.createTextNode(applicationInfo.getProviderUrl()));
			profileElement.appendChild(modelNameElement);
		}
		if (applicationInfo.getDescription() != null) {
			Element modelNumberElement = xmlDocument.createElement(ProfileXml.ElementName.modelNumber.toString());
			modelNumberElement.appendChild(xmlDocument.createTextNode(applicationInfo.getDescription()));
			profileElement.appendChild(modelNumberElement);
		}

		// These three sections are written for every profile.
		appendIconPreference(xmlDocument, profileElement, applicationInfo);
		appendConnectivity(xmlDocument, profileElement, applicationInfo);
		appendRtpStreaming(xmlDocument, profileElement, applicationInfo);

		// contentRules is written only when the rule list exists.
		if (applicationInfo.getProfiles() != null) {
			appendContentRules(xmlDocument, profileElement, applicationInfo);
		}

		// A profile without a version gets none of the version, presentations or misc sections.
		if (applicationInfo.getAppCertificate() != null) {
			appendMirrorLinkVersion(xmlDocument, profileElement, applicationInfo);

			// The same Version(1, 2) test that toXml uses to decide on signing.
			if (applicationInfo.getAppCertificate().compareVersion(new Version(1, 2)) >= 0) {
				appendPresentations(xmlDocument, profileElement, applicationInfo);
				appendMisc(xmlDocument, profileElement, applicationInfo);
			}
		}

		return xmlDocument;
	}

	/**
	 * Writes major and minor as decimal text, so a version with major 1 and minor 2 gives
	 * majorVersion 1 and minorVersion 2.
	 */
	private void appendMirrorLinkVersion(Document xmlDocument, Element profileElement,
			ApplicationInfo2 applicationInfo) {
		Element mirrorLinkVersionElement = xmlDocument.createElement(ProfileXml.ElementName.mirrorLinkVersion
				.toString());
		profileElement.appendChild(mirrorLinkVersionElement);

		Element majorVersionElement = xmlDocument.createElement(ProfileXml.ElementName.majorVersion.toString());
		majorVersionElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getAppCertificate()
				.getMajor())));
		mirrorLinkVersionElement.appendChild(majorVersionElement);

		Element minorVersionElement = xmlDocument.createElement(ProfileXml.ElementName.minorVersion.toString());
		minorVersionElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getAppCertificate()
				.getMinor())));
		mirrorLinkVersionElement.appendChild(minorVersionElement);
	}

	/**
	 * Writes a connectivity element with a bluetooth child. bdAddr appears only when it is set,
	 * while startConnection is written every time as true or false.
	 */
	private void appendConnectivity(Document xmlDocument, Element profileElement, ApplicationInfo2 applicationInfo) {
		Element connectivityElement = xmlDocument.createElement(ProfileXml.ElementName.connectivity.toString());
		profileElement.appendChild(connectivityElement);

		Element bluetoothElement = xmlDocument.createElement(ProfileXml.ElementName.bluetooth.toString());
		connectivityElement.appendChild(bluetoothElement);

		if (applicationInfo.getDisplayInfo().getBdAddr() != null) {
			Element bluetoothAddressElement = xmlDocument.createElement(ProfileXml.ElementName.bdAddr.toString());
			bluetoothAddressElement.appendChild(xmlDocument.createTextNode(applicationInfo.getDisplayInfo()
					.getBdAddr()));
			bluetoothElement.appendChild(bluetoothAddressElement);
		}

		Element startConnectionElement = xmlDocument
				.createElement(ProfileXml.ElementName.startConnection.toString());
		startConnectionElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getDisplayInfo()
				.isStartConnection())));
		bluetoothElement.appendChild(startConnectionElement);
	}

	/**
	 * Writes the SerialConfig port name as payloadType, the read baud as audioIPL and the write
	 * baud as audioMPL, the same mapping the parser reads back.
	 */
	private void appendRtpStreaming(Document xmlDocument, Element profileElement, ApplicationInfo2 applicationInfo) {
		Element rtpStreamingElement = xmlDocument.createElement(ProfileXml.ElementName.rtpStreaming.toString());
		profileElement.appendChild(rtpStreamingElement);

		Element payloadTypeElement = xmlDocument.createElement(ProfileXml.ElementName.payloadType.toString());
		payloadTypeElement.appendChild(xmlDocument.createTextNode(applicationInfo.getRemotingInfo().getPortName()));
		rtpStreamingElement.appendChild(payloadTypeElement);

		Element audioIplElement = xmlDocument.createElement(ProfileXml.ElementName.audioIPL.toString());
		audioIplElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getRemotingInfo()
				.getReadBaud())));
		rtpStreamingElement.appendChild(audioIplElement);

		Element audioMplElement = xmlDocument.createElement(ProfileXml.ElementName.audioMPL.toString());
		audioMplElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getRemotingInfo()
				.getWriteBaud())));
		rtpStreamingElement.appendChild(audioMplElement);
	}

	/**
	 * Writes the icon's mime type, width, height and depth; the numbers go out as decimal text, so
	 * width 64 becomes 64.
	 */
	private void appendIconPreference(Document xmlDocument, Element profileElement, ApplicationInfo2 applicationInfo) {
		Element iconPreferenceElement = xmlDocument.createElement(ProfileXml.ElementName.iconPreference.toString());
		profileElement.appendChild(iconPreferenceElement);

		Element mimeTypeElement = xmlDocument.createElement(ProfileXml.ElementName.mimetype.toString());
		mimeTypeElement.appendChild(xmlDocument.createTextNode(applicationInfo.getIcon().getMimeType()));
		iconPreferenceElement.appendChild(mimeTypeElement);

		Element iconWidthElement = xmlDocument.createElement(ProfileXml.ElementName.width.toString());
		iconWidthElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getIcon().getWidth())));
		iconPreferenceElement.appendChild(iconWidthElement);

		Element iconHeightElement = xmlDocument.createElement(ProfileXml.ElementName.height.toString());
		iconHeightElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getIcon().getHeight())));
		iconPreferenceElement.appendChild(iconHeightElement);

		Element iconDepthElement = xmlDocument.createElement(ProfileXml.ElementName.depth.toString());
		iconDepthElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo.getIcon().getDepth())));
		iconPreferenceElement.appendChild(iconDepthElement);
	}

	/**
	 * Writes one presentation element holding the allowed profile ids string whole, the form the
	 * parser stores back without splitting it.
	 */
	private void appendPresentations(Document xmlDocument, Element profileElement, ApplicationInfo2 applicationInfo) {
		Element presentationsElement = xmlDocument.createElement(ProfileXml.ElementName.presentations.toString());
		profileElement.appendChild(presentationsElement);

		Element presentationElement = xmlDocument.createElement(ProfileXml.ElementName.presentation.toString());
		presentationElement.appendChild(xmlDocument.createTextNode(applicationInfo.getAllowedProfileIds()));
		presentationsElement.appendChild(presentationElement);
	}

	/**
	 * Writes the profile's enabled flag as the text true or false under driverDistractionSupport;
	 * the parser reads it back with Boolean.parseBoolean.
	 */
	private void appendMisc(Document xmlDocument, Element profileElement, ApplicationInfo2 applicationInfo) {
		Element miscElement = xmlDocument.createElement(ProfileXml.ElementName.misc.toString());
		profileElement.appendChild(miscElement);

		Element driverDistractionSupportElement = xmlDocument.createElement(ProfileXml.ElementName.driverDistractionSupport
				.toString());
		driverDistractionSupportElement.appendChild(xmlDocument.createTextNode(String.valueOf(applicationInfo
				.isEnabled())));
		miscElement.appendChild(driverDistractionSupportElement);
	}

	/**
	 * Composes an Xml document representing a client profile.
	 * 
	 * @param applicationInfo
	 *            the client profile
	 * @return an XML document
	 */
	public Document toDocument(ApplicationInfo2 applicationInfo) {
		return createDocument(applicationInfo);
	}
}
