/*
 * Drives the phone's device attestation end to end under Robolectric. Each test starts a session,
 * launches the DAP application through a SOAP LaunchApplication call and talks to the returned DAP
 * URI through DapClient. The success test parses the XML response with DOM and checks the
 * certificate chain against the root certificate in the app's assets. It then recomputes each
 * component's PCR value and quote digest and verifies the RSA quote signature. The failure test
 * sends mismatched requests on one connection, reads their result codes, then polls until the DAP
 * port refuses connections.
 */
package com.htc.mirrorlinkserver.attestation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.htc.mirrorlinkserver.HeadUnit;
import com.htc.mirrorlinkserver.MirrorLinkStart;
import com.htc.mirrorlinkserver.model.KeyPairHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Device attestation: a head unit launches DAP and asks the phone to attest its components. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrmManagerClient.class)
public class AttestationTest {
    private final MirrorLinkStart phone = new MirrorLinkStart();
    /**
     * Set by connect() and read later: descriptionUrl must equal the UPnP component's URL and
     * feeds its evidence hash, and dapUri gives the port the second test probes after the
     * connection closes.
     */
    private String descriptionUrl;
    private String dapUri;

    @After
    public void linkDown() {
        phone.stop();
    }

    static X509Certificate certificate(InputStream in) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    static X509Certificate root() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CCC_Root_Certificate.crt")) {
            return certificate(in);
        }
    }

    /** The trust root a head unit knows: the SHA-256 of the root certificate's public key. */
    static byte[] trustRoot() throws Exception {
        // getEncoded is the DER SubjectPublicKeyInfo, so this is a 32-byte digest; the failure
        // test sends 32 zero bytes in its place to get result 3.
        return MessageDigest.getInstance("SHA-256").digest(root().getPublicKey().getEncoded());
    }

    /**
     * Hashes the parts concatenated in order, so sha1(a, b) is SHA-1 of a followed by b; used both
     * for component evidence and for extending a PCR.
     */
    static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            sha1.update(part);
        }
        return sha1.digest();
    }

    static String text(Element element, String name) {
        // Takes the first matching descendant at any depth, so on the response root it finds the
        // first attestation's child; a missing name makes item(0) null and the call throw
        // NullPointerException.
        return element.getElementsByTagName(name).item(0).getTextContent();
    }

    static byte[] base64(Element element, String name) {
        return Base64.getDecoder().decode(text(element, name));
    }

    /** Starts the session, launches DAP and connects to it. */
    DapClient connect() throws Exception {
        descriptionUrl = phone.startSession();
        HeadUnit headUnit = new HeadUnit(descriptionUrl);
        dapUri = HeadUnit.value(headUnit.soap("TmApplicationServer", "LaunchApplication",
                "AppID", "0x80000000", "ProfileID", "0"), "AppURI");
        return new DapClient(dapUri);
    }

    @Test
    public void eachPrimaryComponentIsAttestedUnderTheRoot() throws Exception {
        // 20 bytes, because the quote check below compares exactly bytes 28 to 48 of quoteInfo
        // with it.
        byte[] nonce = new byte[20];
        new SecureRandom().nextBytes(nonce);
        String xml;
        try (DapClient unit = connect()) {
            // Version 1.1 and componentID "*" ask for every primary component in one response.
            xml = unit.attest(DapClient.request(1, 1, trustRoot(), "*", nonce));
        }
        Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        assertEquals("0", text(response, "result"));

        // The device certificate is the manufacturer's, whose certificate is the root's.
        X509Certificate manufacturer = certificate(new ByteArrayInputStream(base64(response, "manufacturerCertificate")));
        manufacturer.verify(root().getPublicKey());
        X509Certificate device = certificate(new ByteArrayInputStream(base64(response, "deviceCertificate")));
        device.verify(manufacturer.getPublicKey());

        Element upnp = (Element) response.getElementsByTagName("attestation").item(0);
        Element deviceComponent = (Element) response.getElementsByTagName("attestation").item(1);
        // Exactly two attestations, the UPnP server first and the device second, which the item(0)
        // and item(1) reads above rely on.
        assertEquals(2, response.getElementsByTagName("attestation").getLength());
        assertEquals("TerminalMode:UPnP-Server", text(upnp, "componentID"));
        assertEquals(descriptionUrl, text(upnp, "URL"));
        byte[] publicKey = KeyPairHolder.getPublicKey().getEncoded();
        assertArrayEquals(publicKey, base64(upnp, "applicationPublicKey"));
        assertEquals("MirrorLink:Device", text(deviceComponent, "componentID"));

        // Each quote covers PCR10 extended with the component's evidence, and the nonce.
        byte[][] evidence = {
                sha1("TerminalMode:UPnP-Server".getBytes(StandardCharsets.UTF_8),
                        descriptionUrl.getBytes(StandardCharsets.UTF_8), sha1(publicKey)),
                sha1("MirrorLink:Device".getBytes(StandardCharsets.UTF_8))};
        Element[] components = {upnp, deviceComponent};
        for (int i = 0; i < 2; i++) {
            // Extending a PCR is SHA-1(oldValue || evidence); for the UPnP server the evidence is
            // SHA-1 of its componentID, its URL and the SHA-1 of its public key.
            byte[] pcr = sha1(base64(components[i], "oldValue"), evidence[i]);
            byte[] quoteInfo = base64(components[i], "quoteInfo");
            // A TPM 1.2 PCR composite of 2 + 3 + 4 + 20 = 29 bytes: select size 3, select bytes
            // {0, 4, 0} where bit 2 of byte 1 is PCR 8 + 2 = 10, value size 20, then the PCR.
            byte[] composite = ByteBuffer.allocate(29).putShort((short) 3).put(new byte[] {0, 4, 0}).putInt(20).put(pcr).array();
            // Bytes 8 to 28 of quoteInfo hold the composite's digest and bytes 28 to 48 the nonce;
            // the first 8 bytes are not checked.
            assertArrayEquals(sha1(composite), Arrays.copyOfRange(quoteInfo, 8, 28));
            assertArrayEquals(nonce, Arrays.copyOfRange(quoteInfo, 28, 48));
            Signature signature = Signature.getInstance("SHA1withRSA");
            // The device key signs the quote, so together with the certificate checks above each
            // quote chains to the root.
            signature.initVerify(device.getPublicKey());
            signature.update(quoteInfo);
            assertTrue(signature.verify(base64(components[i], "quoteSignature")));
        }
    }

    @Test
    public void badRequestsGetTheResultCodesAttestationTypesNames() throws Exception {
        byte[] nonce = new byte[20];
        try (DapClient unit = connect()) {
            // Every request goes over one connection, so the server must answer errors and keep
            // listening; the 1.0 version is echoed back in the response.
            String wrongRoot = unit.attest(DapClient.request(1, 0, new byte[32], "*", nonce));
            assertTrue(wrongRoot, wrongRoot.contains("<majorVersion>1</majorVersion><minorVersion>0</minorVersion>"));
            assertTrue(wrongRoot, wrongRoot.contains("<result>3</result>"));
            // Major version 2 gives result 2, and the unknown component on the next line gives
            // result 4.
            assertTrue(unit.attest(DapClient.request(2, 0, trustRoot(), "*", nonce)).contains("<result>2</result>"));
            assertTrue(unit.attest(DapClient.request(1, 0, trustRoot(), "TerminalMode:Nothing", nonce)).contains("<result>4</result>"));
            // Not a primary component: there is nothing to attest.
            assertTrue(unit.attest(DapClient.request(1, 0, trustRoot(), "TerminalMode:VNC-Server", nonce)).contains("<result>1</result>"));
            // A request without its nonce does not parse: the server closes without an answer.
            assertNull(unit.attest(DapClient.request(1, 0, trustRoot(), "*", null)));
        }
        // With its session over, the DAP server no longer listens on its port.
        URI dap = URI.create(dapUri.toLowerCase());
        // Only a refused connection counts as the port being closed; a successful connect or a
        // timeout keeps the poll going until the 5000 ms limit.
        assertTrue(phone.runUntil(() -> {
            try (Socket again = new Socket()) {
                again.connect(new InetSocketAddress(dap.getHost(), dap.getPort()), 1000);
                return false;
            } catch (ConnectException refused) {
                return true;
            } catch (IOException timedOut) {
                return false;
            }
        }, 5000));
    }
}
