/*
 * Validates certificate chains for applications and developers against one root certificate
 * supplied at construction. Both validate methods take a list with the leaf at index 0 and the
 * intermediate at index 1, and store those two in fields. They check the validity dates, then run
 * PKIX path validation through verifyChain, and only then do their own identity checks.
 * Application validation also recomputes an App ID from the installed package and checks the
 * platform label. Developer validation compares extension values in the leaf instead. A failure
 * reason is kept in validationResult, which callers read afterwards through getValidationResult.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.htc.mirrorlinkserver.model.AppLabel;
import com.htc.mirrorlinkserver.model.Application;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

import org.spongycastle.asn1.ASN1OctetString;

public class CertificateValidator {

    private static String logTag = "[MirrorLinkServer]" + CertificateValidator.class.getSimpleName();
    /**
     * Set from the list at the start of each validate call and set back to null before it returns;
     * checkExpiration reads these fields, so it only works during such a call.
     */
    private X509Certificate intermediateCert = null;
    private X509Certificate leafCert = null;
    private X509Certificate rootCert = null;
    /**
     * Stays null with the one-argument constructor; validateCertificates hands it to
     * checkAppIdentifier, which calls getApplicationInfo on it, so application validation needs
     * the two-argument constructor.
     */
    private PackageManager packageManager = null;
    /**
     * Written only on failure paths and never cleared. After a SUCCESS it still holds the reason
     * from an earlier failed call, or null if none failed, and it is not written for null or short
     * inputs or swallowed exceptions.
     */
    private CertEnums.ValidationError validationResult;

    public CertificateValidator(X509Certificate rootCert) {
        this.rootCert = rootCert;
    }

    public CertificateValidator(X509Certificate rootCert, PackageManager pm) {
        this.rootCert = rootCert;
        this.packageManager = pm;
    }

    /**
     * Recomputes the App ID from the installed APK at sourceDir, using the package name from
     * getKey() and the installed versionCode. Returns true only when it equals
     * application.getName(), and a null name gives false. Lookup, I/O, digest and unsigned-file
     * errors propagate, and the finally block closes the jar whether or not the digest succeeds.
     */
    public static boolean checkAppIdentifier(Application application,
            PackageManager packageManager) throws PackageManager.NameNotFoundException,
            CertUtils.UnsignedFileException, IOException, NoSuchAlgorithmException {
        boolean result = true;
        final String packageName = application.getKey();
        final JarFile jarFile;
        final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        jarFile = new JarFile(applicationInfo.sourceDir);
        try {
            final int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;
            final String computedJarDigest =
                    com.htc.mirrorlinkserver.certhandler.CertUtils.computeJarDigest(packageName,
                            versionCode, jarFile);

            if (application.getName() == null || !computedJarDigest.equals(application.getName())) {
                Log.e(
                        logTag,
                        "The calculated App ID doesn't match the one in the self-signed certificate.");
                Log.e(logTag, "The calculated App ID:" + computedJarDigest);
                Log.e(logTag, "The Self-signed App ID:" + application.getName());
                result = false;
            }
            return result;
        } finally {
            jarFile.close();
        }
    }

    /**
     * Accepts only a label of exactly "Android" with summary "Native" whose tags do not list the
     * running SDK level, compared as a decimal string. For example, on SDK_INT 23 the tags
     * ["22","23"] give false, while ["21"] gives true; every tag is logged before rejecting.
     */
    private boolean checkPlatform(AppLabel label) {
        // The Platform label must be "Android"
        if (label.getLabel().equals("Android")) {
            // The Runtime element must be Native
            if (label.getSummary().equals("Native")) {
                // Reject the platform version if it is blacklisted
                final List<String> tags = label.getTags();
                if (tags.contains(Integer.toString(Build.VERSION.SDK_INT))) {
                    for (String tag : tags) {
                        Log.e(logTag, "BlackListed Platform Version::" + tag);
                    }
                    Log.e(logTag, "Invalid Platform Version: " + Build.VERSION.SDK_INT);
                    return false;
                } else {
                    return true;
                }
            } else {
                Log.e(logTag, "Invalid Runtime Id: " + label.getSummary());
                return false;
            }
        } else {
            Log.e(logTag, "Invalid Platform Id: " + label.getLabel());
            return false;
        }
    }

    /**
     * Checks only one certificate's date window against the current time, not its chain. Null,
     * expired and not-yet-valid certificates all return false and all log the same expired
     * message.
     */
    public static boolean isDevCertificateValid(X509Certificate madcert) {
        if (madcert != null) {
            try {
                madcert.checkValidity();
                return true;
            } catch (CertificateExpiredException e) {
                e.printStackTrace();
            } catch (CertificateNotYetValidException e) {
                e.printStackTrace();
            }
        }
        Log.d(logTag, "Application Development Certificate Expired");
        return false;
    }

    /**
     * Checks the intermediate before the leaf, so when both are out of date the logged message
     * comes from the intermediate; either failure records INVALID_EXPIRATION_DATE.
     */
    private boolean checkExpiration() {
        try {
            intermediateCert.checkValidity();
            leafCert.checkValidity();
        } catch (CertificateExpiredException e) {
            Log.d(logTag, e.getMessage());
            validationResult = CertEnums.ValidationError.INVALID_EXPIRATION_DATE;
            return false;
        } catch (CertificateNotYetValidException e) {
            Log.d(logTag, e.getMessage());
            validationResult = CertEnums.ValidationError.INVALID_EXPIRATION_DATE;
            return false;
        }
        return true;
    }

    public CertEnums.ValidationError getValidationResult() {
        return validationResult;
    }

    /**
     * Returns RETRY when a date check or the platform check fails, and SUCCESS when chain, App ID
     * and platform all pass. It returns FAILED otherwise: null arguments, fewer than two
     * certificates, a broken chain, a mismatching App ID, or any exception while computing the App
     * ID.
     */
    public CertEnums.QueryResult validateCertificates(List<X509Certificate> certificates,
            Application application) {
        CertEnums.QueryResult result = CertEnums.QueryResult.FAILED;
        if (certificates != null && application != null) {
            // The size test alone requires at least two certificates; a lone leaf is rejected as
            // FAILED without touching validationResult.
            if (!certificates.isEmpty() && certificates.size() > 1) {
                // index 1 holds the intermediate certificate, index 0 the leaf
                intermediateCert = certificates.get(1);
                leafCert = certificates.get(0);
                // Check the validity date of the certificates
                if (!checkExpiration()) {
                    result = CertEnums.QueryResult.RETRY;
                }
                // verify the certificates chain
                else if (verifyChain(certificates)) {
                    boolean appIdMatches = false;
                    // Exceptions here are only printed: appIdMatches stays false, validationResult
                    // keeps its previous value and the result stays FAILED.
                    try {
                        if (checkAppIdentifier(application, packageManager)) {
                            appIdMatches = true;
                        } else {
                            validationResult = CertEnums.ValidationError.INVALID_APP_IDENTIFIER;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (CertUtils.UnsignedFileException e) {
                        e.printStackTrace();
                    }
                    // verify that the application is allowed on this platform;
                    // an App ID that does not match or cannot be computed skips this check
                    if (appIdMatches) {
                        if (!checkPlatform(application.getMeta().getAppLabel())) {
                            result = CertEnums.QueryResult.RETRY;
                        } else {
                            result = CertEnums.QueryResult.SUCCESS;
                        }
                    }
                }
            } else {
                Log.e(logTag, "Certificate contains no intermediate certificates or is empty");
            }
        } else {
            Log.e(logTag, "Input certificates are NULL");
        }
        // Clearing both fields on every exit path keeps one call's certificates from being read by
        // a later checkExpiration.
        intermediateCert = null;
        leafCert = null;
        Log.d(logTag, "Certificate validation result=" + result);
        return result;
    }

    /**
     * Returns RETRY for an out-of-date certificate or a blocked client, and SUCCESS when developer
     * and server IDs match and no client block applies. It returns FAILED for a null or too-short
     * list, a broken chain, or an ID mismatch, and unlike validateCertificates it does not log its
     * result.
     */
    public CertEnums.QueryResult validateDeveloperCertificate(List<X509Certificate> certificates, String developerId, String serverId,
            String SelfAuthorizedClients) {
        CertEnums.QueryResult result = CertEnums.QueryResult.FAILED;
        if (certificates == null) {
            Log.e(logTag, "Input certificates is NULL");
        } else if (!certificates.isEmpty() && certificates.size() > 1) {
            intermediateCert = certificates.get(1);
            leafCert = certificates.get(0);
            if (!checkExpiration()) {
                Log.e(logTag, "Certificate Expired");
                result = CertEnums.QueryResult.RETRY;
            } else if (verifyChain(certificates)) {
                // getExtensionValue returns the extension wrapped in a DER OCTET STRING;
                // getInstance and getOctets remove that outer layer, and the bytes are decoded
                // with the platform default charset.
                final byte[] developerOID = ASN1OctetString.getInstance(
                        leafCert.getExtensionValue("1.3.6.1.4.1.41577.3.1")).getOctets();
                String developerIDFromCert = new String(developerOID);
                Log.d(logTag, "Check IMPL::" + developerIDFromCert);
                // The developer ID must match exactly, including case.
                if (!developerIDFromCert.equals(developerId)) {
                    Log.e(logTag, "Invalid developer ID");
                    validationResult = CertEnums.ValidationError.INVALID_DEV_IDENTIFIER;
                } else {
                    final byte[] serverOID = ASN1OctetString.getInstance(
                            leafCert.getExtensionValue("1.3.6.1.4.1.41577.3.2")).getOctets();
                    String serverIDFromCert = new String(serverOID);
                    Log.d(logTag, "Check IMPL::" + serverIDFromCert);
                    // A substring test, so a certificate value naming several servers accepts any
                    // of them; for example "srvA,srvB" accepts serverId "srvB".
                    if (!serverIDFromCert.contains(serverId)) {
                        Log.e(logTag, "Invalid Server Id");
                        validationResult = CertEnums.ValidationError.INVALID_SERVER_ID;
                    } else {
                        // The client extension is optional; when it is absent the certificate is
                        // accepted without consulting SelfAuthorizedClients.
                        final byte[] clientExt = leafCert.getExtensionValue("1.3.6.1.4.1.41577.3.3");
                        final byte[] clientOID = clientExt == null ? null
                                : ASN1OctetString.getInstance(clientExt).getOctets();
                        if (clientOID != null) {
                            String clientIDFromCert = new String(clientOID);
                            Log.d(logTag, "Black list of clients" + clientIDFromCert);
                            // Case-insensitive substring test: certificate clients
                            // "ClientA,ClientB" with SelfAuthorizedClients "clientb" match, so the
                            // certificate is blocked with RETRY; a null or empty argument never
                            // blocks.
                            if (SelfAuthorizedClients != null &&
                                    SelfAuthorizedClients.length() > 0 &&
                                    clientIDFromCert.toLowerCase().contains(
                                            SelfAuthorizedClients.toLowerCase())) {
                                Log.d(logTag, "The Developer ID certificate is blocked by " +
                                        SelfAuthorizedClients);
                                validationResult = CertEnums.ValidationError.INVALID_CLIENT_ID;
                                result = CertEnums.QueryResult.RETRY;
                            } else {
                                result = CertEnums.QueryResult.SUCCESS;
                            }
                        } else {
                            result = CertEnums.QueryResult.SUCCESS;
                        }
                    }
                }
            }
        } else {
            Log.e(logTag, "Certificate contains no intermediate certificates or is empty");
        }
        intermediateCert = null;
        leafCert = null;
        return result;
    }

    /**
     * Builds a CertPath from the list in its given order, leaf first, and validates it with PKIX
     * against rootCert as the only trust anchor, with revocation checking off. PKIX rechecks dates
     * too, so running checkExpiration first is what turns expired certificates into RETRY rather
     * than FAILED. Any caught exception yields false and records INVALID_CERTIFICAE_CHAIN, while
     * success leaves validationResult untouched.
     */
    public boolean verifyChain(List<X509Certificate> certificates) {
        boolean valid = false;
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final CertPath path = factory.generateCertPath(certificates);

            final TrustAnchor rootCertAnchor = new TrustAnchor(rootCert, null);
            final Set<TrustAnchor> hashSet = Collections.singleton(rootCertAnchor);
            final PKIXParameters params = new PKIXParameters(hashSet);
            params.setRevocationEnabled(false);
            final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(path, params);
            valid = true;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertPathValidatorException e) {
            e.printStackTrace();
        }
        if (!valid) {
            validationResult = CertEnums.ValidationError.INVALID_CERTIFICAE_CHAIN;
        }
        return valid;
    }
}
