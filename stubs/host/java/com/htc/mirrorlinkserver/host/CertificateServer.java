// Stand-in for the certificate server (ACMS) and its OCSP responder, which the runs cannot reach: serves the app's URLs as their HTTP proxy.
package com.htc.mirrorlinkserver.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.Req;
import org.spongycastle.cert.ocsp.RespID;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.UnknownStatus;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The certificate server of the runs. It listens on 127.0.0.1 and becomes the JVM's HTTP proxy
 * (http.proxyHost/http.proxyPort), so the app's own URLs on acms.carconnectivity.org reach it.
 * obtainCertificate.html issues an app certificate for a registered appID from the app's own
 * self-signed certificate (subject, key, XML extension), obtainDeveloperCertificate.html a
 * developer certificate for a registered developer ID and the asking server ID, both under an
 * intermediate CA of the stand-in root and sent leaf first as PEM. /OCSP answers with the status
 * held for the certificate, the request's nonce and the query periods (41577.1.1-3), signed by a
 * responder certificate of the root. A status or an error code set for an appID changes the
 * answers: REVOKED makes downloads answer 900, an error code is sent as the HTTP 500 body (800,
 * 801, 9xx) or as the HTTP status (4xx).
 */
public final class CertificateServer {
    public static final int GOOD = 0;
    public static final int REVOKED = 1;
    public static final int UNKNOWN = 2;

    private static final String XML_OID = "1.3.6.1.4.1.41577.2.1";
    private static final String DEVELOPER_ID_OID = "1.3.6.1.4.1.41577.3.1";
    private static CertificateServer instance;

    /** The query periods in hours (short, medium, long) sent with each OCSP answer. */
    public volatile int[] periods = {168, 720, 2160};

    private final HttpServer server;
    private final X509Certificate root;
    private final KeyPair intermediateKey;
    private final X509Certificate intermediate;
    private final KeyPair responderKey;
    private final X509Certificate responder;
    /** Self-signed certificates by appID, and by developer ID for developer certificates. */
    private final Map<String, X509Certificate> apps = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> developers = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();
    /** The appID or developer ID each issued serial number belongs to. */
    private final Map<BigInteger, String> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once per JVM and points the JVM's HTTP proxy at it. */
    public static synchronized CertificateServer start() {
        if (instance == null) {
            try {
                instance = new CertificateServer();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(instance.server.getAddress().getPort()));
        return instance;
    }

    private CertificateServer() throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get("src/main/assets/CCC_Root_Certificate.crt"))) {
            root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PrivateKey rootKey = readKey("/ca/root-key.pem");
        intermediateKey = newKey();
        intermediate = issue(root, rootKey, new X500Name("O=Stand-in Certificate Authority,CN=Stand-in ACMS CA"),
                intermediateKey.getPublic(), new HashMap<>(), true);
        responderKey = newKey();
        responder = issue(root, rootKey, new X500Name("O=Stand-in Certificate Authority,CN=Stand-in OCSP Responder"),
                responderKey.getPublic(), new HashMap<>(), false);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/obtainCertificate.html", this::obtainCertificate);
        server.createContext("/obtainDeveloperCertificate.html", this::obtainDeveloperCertificate);
        server.createContext("/OCSP", this::ocsp);
        server.start();
    }

    /** A developer hands in the app's self-signed certificate: its appID, or its developer ID, becomes known. */
    public void register(X509Certificate selfSigned) {
        String xml = extension(selfSigned, XML_OID);
        String appId = xml.substring(xml.indexOf("<appIdentifier>") + 15, xml.indexOf("</appIdentifier>"));
        apps.put(appId, selfSigned);
        String developerId = extension(selfSigned, DEVELOPER_ID_OID);
        if (developerId != null) {
            developers.put(developerId, selfSigned);
        }
    }

    /** The status held for the certificates of the appID (or developer ID): GOOD, REVOKED or UNKNOWN. */
    public void status(String id, int status) {
        statuses.put(id, status);
    }

    /** Downloads for the appID (or developer ID) answer with this code; 0 answers normally again. */
    public void error(String id, int code) {
        if (code == 0) {
            errors.remove(id);
        } else {
            errors.put(id, code);
        }
    }

    /** Forgets the statuses and error codes set. */
    public void reset() {
        statuses.clear();
        errors.clear();
        periods = new int[] {168, 720, 2160};
    }

    private void obtainCertificate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String appId = query.get("appID");
        X509Certificate selfSigned = apps.get(appId);
        if (!answered(exchange, appId, selfSigned) && selfSigned != null) {
            Map<String, byte[]> extensions = new HashMap<>();
            extensions.put(XML_OID, extension(selfSigned, XML_OID).getBytes(StandardCharsets.UTF_8));
            sendChain(exchange, appId, selfSigned, extensions);
        }
    }

    private void obtainDeveloperCertificate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String developerId = query.get("developerID");
        X509Certificate selfSigned = developers.get(developerId);
        if (!answered(exchange, developerId, selfSigned) && selfSigned != null) {
            Map<String, byte[]> extensions = new HashMap<>();
            extensions.put(DEVELOPER_ID_OID, developerId.getBytes(StandardCharsets.UTF_8));
            extensions.put("1.3.6.1.4.1.41577.3.2", query.get("serverID").getBytes(StandardCharsets.UTF_8));
            // No client blocks the certificate.
            extensions.put("1.3.6.1.4.1.41577.3.3", new byte[0]);
            sendChain(exchange, developerId, selfSigned, extensions);
        }
    }

    /** Sends the error set for the id, 900 for a revoked one, or 800 when nothing is registered; false when none applies. */
    private boolean answered(HttpExchange exchange, String id, X509Certificate selfSigned) throws IOException {
        Integer code = errors.get(String.valueOf(id));
        if (code == null && statuses.getOrDefault(String.valueOf(id), GOOD) == REVOKED) {
            code = 900;
        }
        if (code == null && selfSigned == null) {
            code = 800;
        }
        if (code == null) {
            return false;
        }
        send(exchange, code < 600 ? code : 500, Integer.toString(code).getBytes(StandardCharsets.US_ASCII));
        return true;
    }

    private void sendChain(HttpExchange exchange, String id, X509Certificate selfSigned, Map<String, byte[]> extensions)
            throws IOException {
        try {
            X509Certificate certificate = issue(intermediate, intermediateKey.getPrivate(),
                    X500Name.getInstance(selfSigned.getSubjectX500Principal().getEncoded()),
                    selfSigned.getPublicKey(), extensions, false);
            issued.put(certificate.getSerialNumber(), id);
            send(exchange, 200, (pem(certificate) + pem(intermediate)).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            send(exchange, 500, "802".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void ocsp(HttpExchange exchange) throws IOException {
        try {
            OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
            Req single = request.getRequestList()[0];
            String id = issued.get(single.getCertID().getSerialNumber());
            int status = id == null ? UNKNOWN : statuses.getOrDefault(id, GOOD);
            CertificateStatus certificateStatus = status == GOOD ? CertificateStatus.GOOD
                    : status == REVOKED ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : new UnknownStatus();

            int[] hours = periods;
            Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            Extension[] extensions = {
                    new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonce.getExtnValue()),
                    new Extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.1"), false, Integer.toString(hours[0]).getBytes(StandardCharsets.US_ASCII)),
                    new Extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.2"), false, Integer.toString(hours[1]).getBytes(StandardCharsets.US_ASCII)),
                    new Extension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.3"), false, Integer.toString(hours[2]).getBytes(StandardCharsets.US_ASCII)),
            };
            BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(
                    X500Name.getInstance(responder.getSubjectX500Principal().getEncoded())));
            builder.addResponse(single.getCertID(), certificateStatus);
            builder.setResponseExtensions(new Extensions(extensions));
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(responderKey.getPrivate());
            byte[] answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer,
                    new X509CertificateHolder[] {new JcaX509CertificateHolder(responder)}, new Date())).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            send(exchange, 200, answer);
        } catch (Exception e) {
            // An OCSPResponse with the status malformedRequest and no body.
            send(exchange, 200, new byte[] {0x30, 0x03, 0x0a, 0x01, 0x01});
        }
    }

    /** Issues a certificate valid from an hour ago for a year; an end-entity one names the OCSP responder. */
    private X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, X500Name subject, PublicKey key,
            Map<String, byte[]> extensions, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), new BigInteger(64, random),
                new Date(now - 3600000L), new Date(now + 365L * 24 * 3600000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature));
        } else {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp,
                            new GeneralName(GeneralName.uniformResourceIdentifier, "http://acms.carconnectivity.org/OCSP"))));
        }
        for (Map.Entry<String, byte[]> extension : extensions.entrySet()) {
            builder.addExtension(new Extension(new ASN1ObjectIdentifier(extension.getKey()), false,
                    new DEROctetString(extension.getValue())));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey);
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /** The text an extension of the certificate carries, or null. */
    public static String extension(X509Certificate certificate, String oid) {
        byte[] value = certificate.getExtensionValue(oid);
        return value == null ? null : new String(ASN1OctetString.getInstance(value).getOctets(), StandardCharsets.UTF_8);
    }

    public static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrivateKey readKey(String resource) throws Exception {
        try (InputStream in = CertificateServer.class.getResourceAsStream(resource)) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
