/*
 * Checks that the appList XML the writer builds carries an XML signature that validates with the
 * public key held by KeyPairHolder, and stops validating once its text is changed. The test
 * generates a key pair, registers one application with a VNC protocol entry, builds the XML, and
 * passes it to verifies, which parses it and validates its first ds:Signature element.
 */
package com.htc.mirrorlinkserver.tmserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.ApplicationRegistry;
import com.htc.mirrorlinkserver.model.KeyPairHolder;
import com.htc.mirrorlinkserver.model.ProtocolInfo;

import java.io.StringReader;
import java.util.Collections;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The signed appList the head unit gets verifies with the session's public key, and only unchanged. */
@RunWith(RobolectricTestRunner.class)
public class XmlSignatureTest {

    static boolean verifies(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for getElementsByTagNameNS to find Signature under the XMLSignature.XMLNS
        // namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(KeyPairHolder.getPublicKey(), signature);
        Element root = document.getDocumentElement();
        // A Reference such as "#value" resolves only if the DOM knows xml:id is an ID attribute,
        // so the root's xml:id is registered when present.
        if (root.hasAttributeNS(XMLConstants.XML_NS_URI, "id")) {
            context.setIdAttributeNS(root, XMLConstants.XML_NS_URI, "id");
        }
        // validate checks the SignedInfo signature and every reference digest, and returns false
        // on a mismatch.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    @Test
    public void signedAppListVerifiesAndFailsWhenChanged() throws Exception {
        KeyPairHolder.generateKeyPair();
        Application app = new Application();
        app.setKey("com.example.navi");
        app.setPackageName("Navi");
        ProtocolInfo remoting = new ProtocolInfo();
        remoting.setProtocolId("VNC");
        app.setSettings(remoting);
        ApplicationRegistry registry = new ApplicationRegistry();
        registry.addApplications(Collections.singletonList(app));

        AppListXmlWriter writer = new AppListXmlWriter();
        assertTrue(writer.init());
        String xml = writer.buildAppListXml(registry);

        // Makes sure the replace below has something to change.
        assertTrue(xml.contains("<name>Navi</name>"));
        assertTrue(verifies(xml));
        // Swapping the name alters the signed content, so its digest no longer matches.
        assertFalse(verifies(xml.replace("<name>Navi</name>", "<name>Evil</name>")));
    }
}
