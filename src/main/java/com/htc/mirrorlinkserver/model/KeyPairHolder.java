package com.htc.mirrorlinkserver.model;

import android.util.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The session's RSA key pair: made on ACTION_START, it signs the XML the server sends (device
 * description, app list, app certificates, client profile) and its public key goes into the
 * attestation response. Cleared when the session ends.
 */
public final class KeyPairHolder {
    private static final String LOG_TAG = "[MirrorLinkServer]" + KeyPairHolder.class.getSimpleName();
    private static KeyPair keyPair = null;

    private KeyPairHolder() {
    }

    public static synchronized void generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "RSA key pair generation failed", e);
        }
    }

    /**
     * Null until generateKeyPair has run, and again after clear.
     */
    public static synchronized PrivateKey getPrivateKey() {
        return keyPair == null ? null : keyPair.getPrivate();
    }

    public static synchronized PublicKey getPublicKey() {
        return keyPair == null ? null : keyPair.getPublic();
    }

    public static synchronized void clear() {
        keyPair = null;
    }
}
