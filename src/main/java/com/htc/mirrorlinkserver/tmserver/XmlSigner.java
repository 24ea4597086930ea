package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Makes the enveloped XML signature (XML-DSig, RSA-SHA256 over inclusive C14N) of the XML the
 * server sends: app list, app certificate, device description and client profile. The caller
 * inserts the returned Signature element at the end of the signed element, where the enveloped
 * transform leaves it out of the digest.
 */
public class XmlSigner {
	private static final String logTag = "[MirrorLinkServer]" + XmlSigner.class.getSimpleName();

	/**
	 * Signs xml and returns the Signature element, with Id signatureId, as an XML string. The
	 * reference is "#" + refId, the element whose xml:id is refId, or the whole document when
	 * refId is empty. The signature is computed as the last child of the first element named
	 * rootName. Returns null when the XML cannot be parsed, has no such element or cannot be
	 * signed with the key.
	 */
	public static String sign(String xml, String rootName, String refId, String signatureId, PrivateKey privateKey) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

			NodeList roots = document.getElementsByTagNameNS("*", rootName);
			if (roots.getLength() == 0) {
				Log.e(logTag, "No " + rootName + " element to sign");
				return null;
			}
			Element root = (Element) roots.item(0);
			DOMSignContext signContext = new DOMSignContext(privateKey, root);

			String uri = "";
			if (refId != null && refId.length() > 0) {
				// The parser does not take xml:id for an ID, so the referenced element is
				// registered with the context.
				Element referenced = findByXmlId(document, refId);
				if (referenced == null) {
					Log.e(logTag, "No element with xml:id " + refId);
					return null;
				}
				signContext.setIdAttributeNS(referenced, XMLConstants.XML_NS_URI, "id");
				uri = "#" + refId;
			}

			XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
			Reference reference = signatureFactory.newReference(uri,
					signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
					Arrays.asList(
							signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
							signatureFactory.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)),
					null, null);
			SignedInfo signedInfo = signatureFactory.newSignedInfo(
					signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
					Collections.singletonList(reference));
			XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, null, null, signatureId, null);
			signature.sign(signContext);

			// The signature was appended as the last child of root.
			Node signatureElement = root.getLastChild();
			// The JDK breaks the base64 value into CR LF lines, which would be written as "&#13;".
			// The value lies outside SignedInfo, so dropping the breaks keeps the signature valid.
			Node signatureValue = ((Element) signatureElement).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
			signatureValue.setTextContent(signatureValue.getTextContent().replaceAll("\\s", ""));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(signatureElement), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Log.e(logTag, "Signing " + rootName + " failed: " + e);
			return null;
		}
	}

	private static Element findByXmlId(Document document, String id) {
		NodeList elements = document.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			if (id.equals(element.getAttributeNS(XMLConstants.XML_NS_URI, "id"))) {
				return element;
			}
		}
		return null;
	}
}
