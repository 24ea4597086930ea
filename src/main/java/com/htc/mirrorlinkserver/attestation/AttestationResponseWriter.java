/*
 * Turns an AttestationResponse into an XML string using a DOM document and a Transformer with no
 * stylesheet. buildXml starts a fresh document on each call, then appends children to the root
 * element in a fixed order: version, result, sizeOfSelect, one attestation element per component,
 * the device certificate, then the manufacturer certificates. Null fields are skipped, but a
 * component that lacks a required value stops the build and makes the method return null. The add
 * helpers all write into the shared document fields, so they must run after initDocument within
 * the same buildXml call.
 */
package com.htc.mirrorlinkserver.attestation;

import android.util.Log;

import com.htc.mirrorlinkserver.attestation.AttestationTypes.ResponseField;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttestationResponseWriter {

	private static final String logTag = "[MirrorLinkServer]" + AttestationResponseWriter.class.getSimpleName();
	private DocumentBuilderFactory documentBuilderFactory = null;
	private DocumentBuilder documentBuilder = null;
	/**
	 * Both fields are replaced by initDocument on every buildXml call, and every add helper
	 * appends into them.
	 */
	private Element rootElement = null;
	private Document document = null;
	
	private void initDocument() throws ParserConfigurationException {
		documentBuilderFactory = DocumentBuilderFactory.newInstance();

		documentBuilder = documentBuilderFactory.newDocumentBuilder();
		
		document = documentBuilder.newDocument();
		rootElement = document.createElement(ResponseField.attestationResponse.toString());
		document.appendChild(rootElement);
	}

	private void addResult(String result) {
		Element resultElement = document.createElement(ResponseField.result.toString());
		resultElement.appendChild(document.createTextNode(result));
		rootElement.appendChild(resultElement);
	}
	
	/**
	 * Parameters arrive minor first, but the major number is written first, so version holds
	 * majorVersion followed by minorVersion.
	 */
	private void addVersion(String minorVersion, String majorVersion) {
		Element versionElement = document.createElement(ResponseField.version.toString());
		rootElement.appendChild(versionElement);
		

		Element majorVersionElement = document.createElement(ResponseField.majorVersion.toString());
		majorVersionElement.appendChild(document.createTextNode(majorVersion));
		versionElement.appendChild(majorVersionElement);
		
		Element minorVersionElement = document.createElement(ResponseField.minorVersion.toString());
		minorVersionElement.appendChild(document.createTextNode(minorVersion));
		versionElement.appendChild(minorVersionElement);
		
	}
	
	/**
	 * Checks the required values in the order componentID, PCR value, quoteInfo, quoteSignature.
	 * The first null is logged and returns false, leaving the attestation element already attached
	 * to the root with only the children added so far. URL is always written, with empty text when
	 * it is null; applicationPublicKey is written only when present. Returns true only when all
	 * four required values are present.
	 */
	private boolean addComponent(AttestationComponent component) {
		boolean success = false;
		Element componentElement = document.createElement(ResponseField.attestation.toString());
		rootElement.appendChild(componentElement);
		
		String componentId = component.getComponentId();
		if (null == componentId ) {
			Log.e(logTag, "ComponentID is NULL");
		} else {
			Element componentIdElement = document.createElement(ResponseField.componentID.toString());
			componentIdElement.appendChild(document.createTextNode(componentId));
			componentElement.appendChild(componentIdElement);
			
			String pcrValue = component.getPcrValue();
			if (null == pcrValue) {
				Log.e(logTag, "Stored PCR10 value is NULL");
			} else {
				// The stored PCR value is written under the oldValue tag.
				Element pcrValueElement = document.createElement(ResponseField.oldValue.toString());
				pcrValueElement.appendChild(document.createTextNode(pcrValue));
				componentElement.appendChild(pcrValueElement);
				
				String quoteInfoStructure = component.getQuoteInfo();
				if (null == quoteInfoStructure) {
					Log.e(logTag, "QuoteInfo is NULL");
				} else {					
					Element quoteInfoStructureElement = document.createElement(ResponseField.quoteInfo.toString());
					quoteInfoStructureElement.appendChild(document.createTextNode(quoteInfoStructure));
					componentElement.appendChild(quoteInfoStructureElement);
					
					String quoteSignature = component.getQuoteSignature();
					if (null == quoteSignature) {
						Log.e(logTag, "QuoteSignature is NULL");
					} else {
						Element signatureElement = document.createElement(ResponseField.quoteSignature.toString());
						signatureElement.appendChild(document.createTextNode(quoteSignature));
						componentElement.appendChild(signatureElement);
		
						String componentURL = component.getUrl();
						Element urlElement = document.createElement(ResponseField.URL.toString());
						if (null == componentURL) {
							urlElement.appendChild(document.createTextNode(""));
							Log.e(logTag, "Ignoring component url -- leaving data as empty");
						} else {
							urlElement.appendChild(document.createTextNode(componentURL));
						}
						componentElement.appendChild(urlElement);
						
						String publicKey = component.getApplicationPublicKey();
						
						if (null != publicKey) {
							Element publicKeyElement = document.createElement(ResponseField.applicationPublicKey.toString());
							publicKeyElement.appendChild(document.createTextNode(publicKey));
							componentElement.appendChild(publicKeyElement);
						}
						success = true;
					}
				}
			}
		}
		return success;
	}
	/**
	 * The sizeOfSelect and certificate elements are direct children of the root, not of an
	 * attestation element.
	 */
	private void addSizeOfSelect(String sizeOfSelect) {
		Element sizeOfSelectElement = document.createElement(ResponseField.sizeOfSelect.toString());
		sizeOfSelectElement.appendChild(document.createTextNode(sizeOfSelect));
		rootElement.appendChild(sizeOfSelectElement);
	}
	private void addDeviceCertificate(String deviceCertificate) {

		Element deviceCertificateElement = document.createElement(ResponseField.deviceCertificate.toString());
		deviceCertificateElement.appendChild(document.createTextNode(deviceCertificate));
		rootElement.appendChild(deviceCertificateElement);
	}

	private void addManufacturerCertificate(String manufacturerCertificate) {

		Element manufacturerCertificateElement = document.createElement(ResponseField.manufacturerCertificate.toString());
		manufacturerCertificateElement.appendChild(document.createTextNode(manufacturerCertificate));
		rootElement.appendChild(manufacturerCertificateElement);
		
	}
	
	/**
	 * Returns null when the input is null, the document or transformer cannot be created, the
	 * transform fails, or any component is incomplete; otherwise returns the serialised XML.
	 */
	public String buildXml(AttestationResponse inputResponse) {
		String xml = null;
		// Starts as true so that a response with no components still goes on to the certificates
		// and serialisation.
		boolean componentAdded = true;
		
		if (null == inputResponse) {
			Log.e(logTag, "Attestation Response ie empty");
		} else {
			
			try {
				initDocument();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				Log.e(logTag, "Error in initializing document builder");
				return xml;
			}
			
			String minorVersion = inputResponse.getMinorVersion();
			String majorVersion = inputResponse.getMajorVersion();
			// Version is written only when both numbers are set; Attester sets both together once
			// the major version is accepted.
			if (null != minorVersion && null != majorVersion) {
				addVersion(minorVersion, majorVersion);
			}
			
			String result = inputResponse.getResult();
			if (null != result) {
				addResult(result);
			}
			
			String sizeOfSelect = inputResponse.getSizeOfSelect();
			if (null != sizeOfSelect) {
				addSizeOfSelect(sizeOfSelect);
			}
			
			List<AttestationComponent> components = inputResponse.getComponents();
			if (null != components && !components.isEmpty()) {
				// Stops at the first incomplete component, so any components after it are not
				// written.
				for (AttestationComponent component : components) {
					componentAdded = addComponent(component);
					if (!componentAdded) {
						Log.e(logTag, "Error in creating attestation component");
						break;
					}
				}
			}
			
			// An incomplete component skips the certificates and serialisation, so xml stays null
			// even though earlier elements were built.
			if (!componentAdded) {
				Log.e(logTag, "Error in creating attestation element");
			} else {
				String deviceCertificate = inputResponse.getDeviceCertificate();
				if (null != deviceCertificate) {
					addDeviceCertificate(deviceCertificate);
				}
				
				List<String> manufacturerCertificates = inputResponse.getManufacturerCertificates();
				// Each stored certificate becomes its own manufacturerCertificate element, in list
				// order.
				if (null != manufacturerCertificates && !manufacturerCertificates.isEmpty()) {
					for (String manufacturerCertificate : manufacturerCertificates) {
						addManufacturerCertificate(manufacturerCertificate);
					}
				}
				
				// A transformer created without a stylesheet copies the DOM tree unchanged into
				// the StringWriter.
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer;
				try {
					transformer = transformerFactory.newTransformer();
				} catch (TransformerConfigurationException e) {
					Log.e(logTag, "Error in initialising transformer factory elements");
					e.printStackTrace();
					return xml;
				}
				DOMSource source = new DOMSource(document);
				StringWriter stringWriter = new StringWriter();
				StreamResult streamResult = new StreamResult(stringWriter);
				try {
					transformer.transform(source, streamResult);
				} catch (TransformerException e) {
					Log.e(logTag, "Error while creating document");
					e.printStackTrace();
					return xml;
				}
				if (null != stringWriter) {
					xml = stringWriter.toString();
				}
				
				
			}
		}
		return xml;
	}

	
}
