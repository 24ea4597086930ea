/*
 * Builds an application-certificate XML document from a ContentGroup and signs it.
 * initDocumentBuilder must run first, because it creates the one DOM Document that every write
 * method appends into. createSignedXml then adds a certification root that carries an xml:id and
 * fills it through writeAppCertificate, which writes the ID, nonce, UUID, one entity per
 * descriptor and the properties; each entity nests optional target and service lists through their
 * own helpers. The tree is serialized with XMLUtil, and a signature from XmlSigner is spliced in
 * just before the closing certification tag.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import java.security.PrivateKey;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.htc.mirrorlinkserver.model.AppDescriptor;
import com.htc.mirrorlinkserver.model.ContentGroup;
import com.htc.mirrorlinkserver.model.KeyPairHolder;

import org.jupnp.model.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AppCertXmlWriter {

	private final String logTag = "[MirrorLinkServer]" + AppCertXmlWriter.class.getSimpleName();

	/**
	 * The factory, builder and document are set only by initDocumentBuilder, so nothing can be
	 * written until that call returns true.
	 */
	private DocumentBuilderFactory documentBuilderFactory = null;
	private DocumentBuilder documentBuilder = null;
	private Document document = null;

	public enum XmlTag {
		certification,
		appID,
		nonce,
		appUUID,
		entity,
		name,
		targetList,
		target,
		restricted,
		nonRestricted,
		serviceList,
		service,
		properties
	}

	/**
	 * Returns false and leaves document null when no parser can be configured; createSignedXml
	 * then throws at createElement, catches it, and returns null.
	 */
	public boolean initDocumentBuilder() {
		boolean result = false;
		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			result = true;
		} catch (ParserConfigurationException e) {
			Log.e(logTag, "ParserConfigurationException in AppCertXmlWriter init");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Children are appended in call order, so the output order is appID, nonce, appUUID, zero or
	 * more entity elements, then properties.
	 */
	private void writeAppCertificate(ContentGroup certInfo, Element parent) {
		// AppID
		XmlElements.createHexIntElement(document, XmlTag.appID.toString(), certInfo.getKind(), parent, true);
		// Nonce
		XmlElements.createTextElement(document, XmlTag.nonce.toString(), certInfo.getName(), parent);
		// AppUUID
		XmlElements.createTextElement(document, XmlTag.appUUID.toString(), certInfo.getTitle(), parent);
		// Entity(s)
		ArrayList<AppDescriptor> list = certInfo.getItems();
		if (list != null && list.size() > 0) {
			for (AppDescriptor descriptor : list) {
				writeEntity(descriptor, parent);
			}
		}
		// Properties
		XmlElements.createTextElement(document, XmlTag.properties.toString(), certInfo.getSummary(), parent);
	}

	private void writeEntity(AppDescriptor descriptor, Element parent) {
		String packageName = descriptor.getAppId();
		// A descriptor with a null app ID produces no entity element at all, not even a partial
		// one; the rest of the list is still written.
		if (packageName != null) {
			Element entityElement = XmlElements.createEmptyElement(document, XmlTag.entity.toString(), parent);
			// Name
			XmlElements.createTextElement(document, XmlTag.name.toString(), packageName, entityElement);
			// TargetList(optional)
			ArrayList<String> profileIdList = descriptor.getTags();
			// A null or empty target list writes no targetList element; restricted and
			// nonRestricted are written either way.
			if (profileIdList != null && profileIdList.size() > 0) {
				writeTargetList(profileIdList, entityElement);
			}
			// Restricted
			XmlElements.createTextElement(document, XmlTag.restricted.toString(), descriptor.getAppName(), entityElement);
			// NonRestricted
			XmlElements.createTextElement(document, XmlTag.nonRestricted.toString(), descriptor.getAppUrl(), entityElement);
			// ServiceList(optional)
			ArrayList<String> capabilityList = descriptor.getFeatures();
			if (capabilityList != null && capabilityList.size() > 0) {
				writeServiceList(capabilityList, entityElement);
			}
		} else {
			Log.e(logTag, "Skip Entity with invalid name");
		}
	}

	private void writeServiceList(ArrayList<String> list, Element parent) {
		// Checked again here so this helper never emits an empty wrapper element, even when it is
		// called without the caller's check.
		if (list != null && list.size() > 0) {
			Element serviceListElement = XmlElements.createEmptyElement(document, XmlTag.serviceList.toString(), parent);
			for (String service : list) {
				XmlElements.createTextElement(document, XmlTag.service.toString(), service, serviceListElement);
			}
		}
	}

	private void writeTargetList(ArrayList<String> list, Element parent) {
		if (list != null && list.size() > 0) {
			Element targetListElement = XmlElements.createEmptyElement(document, XmlTag.targetList.toString(), parent);
			for (String target : list) {
				XmlElements.createTextElement(document, XmlTag.target.toString(), target, targetListElement);
			}
		}
	}

	// Returns the unsigned XML when signing is not possible.
	public String createSignedXml(ContentGroup certInfo) {
		String xml = null;
		// A kind of 0 is rejected as missing certificate data, and null is returned without
		// touching the document.
		if (certInfo != null && certInfo.getKind() != 0) {
			try {
				Element certificationElement = document.createElement(XmlTag.certification.toString());
				// The same ID is set as the root's xml:id and passed to XmlSigner as the
				// reference, so the two must stay equal for the signature to point at this
				// element.
				String refId = "mlAppCertificate";
				certificationElement.setAttribute("xml:id", refId);
				document.appendChild(certificationElement);

				writeAppCertificate(certInfo, certificationElement);

				xml = XMLUtil.documentToString(document);
				PrivateKey privateKey = KeyPairHolder.getPrivateKey();
				if (xml != null && privateKey != null) {
					String signatureXml =
						XmlSigner.sign(xml, XmlTag.certification.toString(), refId, "AppCertificateSignature", privateKey);
					if (signatureXml == null) {
						Log.e(logTag, "Invalid Signature XML String");
					} else {
						// The signature goes in at the first closing certification tag, which
						// makes it the last child of the root, placed after the properties
						// element.
						int endIndex = xml.indexOf("</" + XmlTag.certification.toString() + ">");
						if (endIndex == -1) {
							Log.e(logTag, "Cannot find certification element in XML");
						} else {
							StringBuilder xmlBuilder = new StringBuilder(xml);
							xmlBuilder.insert(endIndex, signatureXml);
							xml = xmlBuilder.toString();
						}
					}
				} else {
					Log.e(logTag, "Invalid AppCert XML String or Private Key");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(logTag, "Invalid CertInfo.");
		}
		return xml;
	}

}
