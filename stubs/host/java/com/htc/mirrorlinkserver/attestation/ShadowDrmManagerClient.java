// Stand-in for the phone's trusted platform module behind DrmManagerClient (mime application/mirrorlink.drm), a device the host lacks.
package com.htc.mirrorlinkserver.attestation;

import android.drm.DrmConvertedStatus;
import android.drm.DrmManagerClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The phone's trusted platform module as Attester reaches it: a Robolectric shadow of the native
 * side of DrmManagerClient. In a convert session of mime application/mirrorlink.drm each
 * convertData is one command, its first byte: 0 reads PCR10; 1 extends PCR10 with a 20-byte digest
 * (PCR10 = SHA-1(PCR10 | digest)) and returns it; 2 quotes PCR10 over a 20-byte nonce (a TPM 1.2
 * TPM_QUOTE_INFO of 48 bytes, PCR selection of 3 bytes); 3 signs such a quote with the device key
 * (SHA1withRSA); 4 gives the number of manufacturer certificates; 5 the device certificate; 6 and
 * an index a manufacturer certificate. The device key and a manufacturer CA are made at run time;
 * the manufacturer CA is certified by the stand-in root CA (/ca/root-key.pem and the app's asset
 * CCC_Root_Certificate.crt), the device key by the manufacturer CA. PCR10 starts at zeros, as after
 * a boot, in each test.
 */
@Implements(DrmManagerClient.class)
public class ShadowDrmManagerClient {
    private static final String MIME = "application/mirrorlink.drm";
    /** Bit 10 in the 3-byte PCR selection. */
    private static final byte[] PCR_SELECT = {0, 4, 0};

    private static byte[] pcr10 = new byte[20];
    private static final Set<Integer> sessions = new HashSet<>();
    private static int nextSession = 1;
    private static KeyPair deviceKey;
    private static X509Certificate deviceCertificate;
    private static X509Certificate manufacturerCertificate;

    @Resetter
    public static synchronized void reset() {
        pcr10 = new byte[20];
        sessions.clear();
    }

    @Implementation
    protected int _openConvertSession(int uniqueId, String mimeType) {
        synchronized (ShadowDrmManagerClient.class) {
            if (!MIME.equals(mimeType)) {
                return DrmManagerClient.INVALID_SESSION;
            }
            sessions.add(nextSession);
            return nextSession++;
        }
    }

    @Implementation
    protected DrmConvertedStatus _closeConvertSession(int uniqueId, int convertId) {
        synchronized (ShadowDrmManagerClient.class) {
            return sessions.remove(convertId) ? new DrmConvertedStatus(DrmConvertedStatus.STATUS_OK, new byte[0], 0) : null;
        }
    }

    @Implementation
    protected DrmConvertedStatus _convertData(int uniqueId, int convertId, byte[] input) {
        synchronized (ShadowDrmManagerClient.class) {
            if (!sessions.contains(convertId)) {
                return null;
            }
            try {
                byte[] output = command(input);
                return output == null ? null : new DrmConvertedStatus(DrmConvertedStatus.STATUS_OK, output, 0);
            } catch (GeneralSecurityException | IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] command(byte[] input) throws GeneralSecurityException, IOException {
        switch (input[0]) {
            case 0:
                return pcr10.clone();
            case 1: {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(pcr10);
                sha1.update(Arrays.copyOfRange(input, 1, 21));
                pcr10 = sha1.digest();
                return pcr10.clone();
            }
            case 2: {
                ByteBuffer composite = ByteBuffer.allocate(2 + PCR_SELECT.length + 4 + 20);
                composite.putShort((short) PCR_SELECT.length).put(PCR_SELECT).putInt(20).put(pcr10);
                ByteBuffer quoteInfo = ByteBuffer.allocate(48);
                quoteInfo.put(new byte[] {1, 1, 0, 0}).put("QUOT".getBytes(StandardCharsets.US_ASCII));
                quoteInfo.put(MessageDigest.getInstance("SHA-1").digest(composite.array()));
                quoteInfo.put(Arrays.copyOfRange(input, 1, 21));
                return quoteInfo.array();
            }
            case 3: {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(keys().getPrivate());
                signature.update(input, 1, input.length - 1);
                return signature.sign();
            }
            case 4:
                keys();
                return new byte[] {1};
            case 5:
                keys();
                return deviceCertificate.getEncoded();
            case 6:
                keys();
                return input.length > 1 && input[1] == 0 ? manufacturerCertificate.getEncoded() : null;
            default:
                return null;
        }
    }

    /** The device key, made on first use with its certificate and the manufacturer CA's. */
    private static KeyPair keys() throws GeneralSecurityException, IOException {
        if (deviceKey == null) {
            X509Certificate root;
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CCC_Root_Certificate.crt")) {
                root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            String pem;
            try (InputStream in = ShadowDrmManagerClient.class.getResourceAsStream("/ca/root-key.pem")) {
                pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            }
            PrivateKey rootKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair manufacturerKey = generator.generateKeyPair();
            X500Name manufacturer = new X500Name("O=Stand-in Phone Maker, CN=Stand-in Manufacturer CA");
            manufacturerCertificate = certify(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()),
                    rootKey, manufacturer, manufacturerKey.getPublic(), true);
            KeyPair device = generator.generateKeyPair();
            deviceCertificate = certify(manufacturer, manufacturerKey.getPrivate(),
                    new X500Name("O=Stand-in Phone Maker, CN=Stand-in MirrorLink Device"), device.getPublic(), false);
            deviceKey = device;
        }
        return deviceKey;
    }

    private static X509Certificate certify(X500Name issuer, PrivateKey issuerKey, X500Name subject, PublicKey key, boolean ca)
            throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 3600_000L), new Date(now + 20 * 365 * 86400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded()));
        } catch (org.spongycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
