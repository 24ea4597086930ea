/*
 * Fills a caller-supplied profile from ClientProfile XML through SAX callbacks. startElement
 * clears the text buffer and, for container tags, points a field at the matching sub-object of the
 * profile. It also creates a new protection or rule entry each time one of those tags appears.
 * characters appends text, and endElement passes the finished text to applyElement, which stores
 * it on the current sub-object. Tags are matched by local name against ProfileXml.ElementName, and
 * unknown tags are ignored. The parser fields stay set between calls, so an instance parses one
 * document at a time.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class which is used for parsing the ClientProfile Xml strings.
 */
public class ProfileXmlParser extends DefaultHandler {
	private static String TAG = ProfileXmlParser.class.getSimpleName();
	/**
	 * Text of the current element. SAX may deliver it in several pieces, so it is built up piece
	 * by piece.
	 */
	private String text = null;
	private ApplicationInfo2 profile = null;
	/**
	 * These container fields point into the profile being filled and are set when their opening
	 * tag is seen.
	 */
	private IconInfo iconPreference = null;
	private Connectivity connectivity = null;
	private SerialConfig rtpStreaming = null;
	private QualityConfig notification = null;
	private Version mirrorLinkVersion = null;
	private SAXParser saxParser = null;
	private SAXParserFactory saxParserFactory = null;
	private PairParcel protection = null;
	private ApplicationInfo2.ProfileEntry rule = null;
	/**
	 * Maps each tag name to its constant; initElementMap fills it once, in the constructor.
	 */
	private HashMap<String, ProfileXml.ElementName> elementMap = new HashMap<String, ProfileXml.ElementName>();

	public ProfileXmlParser() {
		this.saxParserFactory = SAXParserFactory.newInstance();
		// Element names are looked up by localName, which only a namespace-aware parser fills.
		this.saxParserFactory.setNamespaceAware(true);
		initElementMap();
	}

	/**
	 * Stores the text of a just-closed leaf element on the profile or on the current sub-object.
	 * Numeric tags go through Integer.parseInt. Boolean tags go through Boolean.parseBoolean,
	 * which gives true only for "true" in any letter case, so
	 * <startConnection>yes</startConnection> stores false. Leaf tags whose container has not yet
	 * been opened are skipped by the null checks.
	 */
	private void applyElement(ProfileXml.ElementName elementName) {
		switch (elementName) {
		case clientID:
			this.profile.setName(this.text);
			return;
		case friendlyName:
			this.profile.setVariant(this.text);
			return;
		case manufacturer:
			this.profile.setProviderName(this.text);
			return;
		case modelName:
			this.profile.setProviderUrl(this.text);
			return;
		case modelNumber:
			this.profile.setDescription(this.text);
			return;
		case mimetype:
			if (this.iconPreference != null) {
				this.iconPreference.setMimeType(this.text);
			}
			return;
		case width:
			if (this.iconPreference != null) {
				this.iconPreference.setWidth(Integer.parseInt(this.text));
			}
			return;
		case height:
			if (this.iconPreference != null) {
				this.iconPreference.setHeight(Integer.parseInt(this.text));
			}
			return;
		case depth:
			if (this.iconPreference != null) {
				this.iconPreference.setDepth(Integer.parseInt(this.text));
			}
			return;
		case bdAddr:
			if (this.connectivity != null) {
				this.connectivity.setBdAddr(this.text);
			}
			return;
		case startConnection:
			if (this.connectivity != null) {
				this.connectivity.setStartConnection(Boolean.parseBoolean(this.text));
			}
			return;
		case macAddr:
			if (this.connectivity != null) {
				this.connectivity.setMacAddr(this.text);
			}
			return;
		case ssid:
			if (this.connectivity != null) {
				this.connectivity.setSsid(this.text);
			}
			return;
		case roles:
			if (this.connectivity != null) {
				this.connectivity.setRoles(this.text);
			}
			return;
		case protocol:
			if (this.connectivity != null) {
				this.protection.setKey(this.text);
			}
			return;
		case passKey:
			if (this.connectivity != null) {
				this.protection.setValue(this.text);
			}
			return;
		// rtpStreaming maps onto SerialConfig: payloadType to the port name, audioIPL to the read
		// baud and audioMPL to the write baud.
		case payloadType:
			if (this.rtpStreaming != null) {
				this.rtpStreaming.setPortName(this.text);
			}
			return;
		case audioIPL:
			if (this.rtpStreaming != null) {
				this.rtpStreaming.setReadBaud(Integer.parseInt(this.text));
			}
			return;
		case audioMPL:
			if (this.rtpStreaming != null) {
				this.rtpStreaming.setWriteBaud(Integer.parseInt(this.text));
			}
			return;
		case ruleId:
			if (this.rule != null) {
				this.rule.setProfileId(Integer.parseInt(this.text));
			}
			return;
		case ruleValue:
			if (this.rule != null) {
				this.rule.setValue(this.text);
			}
			return;
		// notification values fill the profile's QualityConfig in the order enabled, thread count,
		// timeout, retry delay and quality percent.
		case notiUiSupport:
			if (this.notification != null) {
				this.notification.setEnabled(Boolean.parseBoolean(this.text));
			}
			return;
		case maxActions:
			if (this.notification != null) {
				this.notification.setThreadCount(Integer.parseInt(this.text));
			}
			return;
		case actionNameMaxLength:
			if (this.notification != null) {
				this.notification.setTimeoutSeconds(Integer.parseInt(this.text));
			}
			return;
		case notiTitleMaxLength:
			if (this.notification != null) {
				this.notification.setRetryDelay(Integer.parseInt(this.text));
			}
			return;
		case notiBodyMaxLength:
			if (this.notification != null) {
				this.notification.setQualityPercent(Integer.parseInt(this.text));
			}
			return;
		case majorVersion:
			if (this.mirrorLinkVersion != null) {
				this.mirrorLinkVersion.setMajor(Integer.parseInt(this.text));
			}
			return;
		case minorVersion:
			if (this.mirrorLinkVersion != null) {
				this.mirrorLinkVersion.setMinor(Integer.parseInt(this.text));
			}
			return;
		case presentation:
			// The presentation text is stored whole as the allowed profile ids string.
			this.profile.setAllowedProfileIds(this.text);
			return;
		case driverDistractionSupport:
			this.profile.setEnabled(Boolean.parseBoolean(this.text));
			return;
		default:
			return;
		}
	}

	/**
	 * Parses ClientProfile Xml.
	 * 
	 * <p>
	 * Populates a {@link com.htc.mirrorlinkserver.tmserver.ApplicationInfo2}
	 * object with the client profile.
	 * 
	 * @param profileXml
	 *            XML describing the client profile
	 * @param profileSrc
	 *            blank profile object to be populated
	 */
	public ApplicationInfo2 parseProfile(String profileXml, ApplicationInfo2 profileSrc) {
		boolean status = false;

		if (profileXml != null && profileSrc != null) {
			try {
				this.saxParser = this.saxParserFactory.newSAXParser();
				this.saxParser.getXMLReader().setContentHandler(this);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(profileXml.getBytes("UTF-8"));
				try {
					this.profile = profileSrc;
					this.saxParser.parse(inputStream, this);
					// Reached only when parse returns normally, so status marks a complete
					// document.
					status = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "Invalid ProfileXml /Client Profile");
		}

		if (!status)
			this.profile = null;

		return this.profile;
	}

	/**
	 * Keys are the constants' toString values, which for this enum are their declared names.
	 */
	public void initElementMap() {
		ProfileXml.ElementName[] elements = ProfileXml.ElementName.values();
		for (ProfileXml.ElementName element : elements)
			this.elementMap.put(element.toString(), element);
	}

	/**
	 * Resolves every external entity to empty content so that none is fetched.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Appends rather than assigns, because SAX may split one text run across several calls.
		String str = new String(ch, start, length);
		this.text += str;
	}

	@Override
	public void endDocument() {
		Log.d(TAG, "Finished parsing the document");
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Container tags have no case in applyElement, so closing them changes nothing.
		ProfileXml.ElementName elementName = elementMap.get(localName);
		if (elementName != null)
			applyElement(elementName);
	}

	@Override
	public void startDocument() {
		Log.d(TAG, "Started parsing the document");
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		ProfileXml.ElementName elementName = null;
		// Cleared for every tag, including unknown ones, so a leaf's text never holds text that
		// came before its opening tag.
		this.text = "";
		elementName = elementMap.get(localName);
		if (elementName == null) {
			return;
		}

		switch (elementName) {
		case iconPreference:
			// Binds to the profile's own objects, so leaf values land directly in profileSrc.
			this.iconPreference = this.profile.getIcon();
			return;
		case rtpStreaming:
			this.rtpStreaming = this.profile.getRemotingInfo();
			return;
		case notification:
			this.notification = this.profile.getAppCategory();
			return;
		case connectivity:
			this.connectivity = this.profile.getDisplayInfo();
			return;
		case protection:
			// Each protection tag adds a new PairParcel to the connectivity opened earlier; the
			// later protocol and passKey tags fill it in.
			this.protection = new PairParcel();
			this.connectivity.addProtection(this.protection);
			return;
		case mirrorLinkVersion:
			// Creates a Version only when the profile has none, so an existing one is overwritten
			// field by field.
			if (this.profile.getAppCertificate() == null) {
				this.profile.setAppCertificate(new Version());
			}
			this.mirrorLinkVersion = this.profile.getAppCertificate();
			return;
		case rule:
			// Each rule tag appends a new entry, which the following ruleId and ruleValue tags
			// fill in.
			this.rule = new ApplicationInfo2.ProfileEntry();
			this.profile.addProfile(this.rule);
			return;
		default:
			return;
		}
	}
}
