package com.htc.mirrorlinkserver.certhandler;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.htc.mirrorlinkserver.certhandler.CertEnums.DownloadStatus;
import com.htc.mirrorlinkserver.certhandler.CertEnums.OcspResponseCode;
import com.htc.mirrorlinkserver.certhandler.CertEnums.OcspResponseStatus;
import com.htc.mirrorlinkserver.certhandler.CertEnums.QueryResult;
import com.htc.mirrorlinkserver.certhandler.CertEnums.ValidationError;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.CertID;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.ocsp.OCSPResponse;
import org.spongycastle.asn1.ocsp.ResponseData;
import org.spongycastle.asn1.ocsp.SingleResponse;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * This class downloads a certificate from a corresponding web resource and
 * updates the corresponding AppDevCertInfo entry if required. Also, it checks the
 * revocation status of certificates using the OCSP protocol.
 */
public class OcspCertificateValidator {
    private static final String TAG = "[MirrorLinkServer]" + OcspCertificateValidator.class.getSimpleName();

    private OcspResponseStatus ocspStatus;
    private OcspResponseCode ocspError;

    /**
     * The status of the certificate downloaded from the ACMS server
     */
    private DownloadStatus downloadStatus = DownloadStatus.RESERVED_RETRY;

    /**
     * The revocation status of the checked certificate: 0 good, 1 revoked,
     * 2 unchecked (re-scheduled), 3 responder internal error, 6 unknown,
     * 8 invalid OCSP response.
     */
    private int revocationStatus = 2;

    /**
     * Used to store the nonce defined by the client for authentication
     * tracking. It should match the one present in the OCSP response to
     * validate it.
     */
    private String nonce = null;

    /**
     * Context used for preferences, assets and the package manager
     */
    private Context context = null;

    private ValidationError lastValidationError;

    /**
     * Revocation check periods (short, medium and long), updated from the
     * extensions of the OCSP response.
     */
    public int shortPeriod = 168, mediumPeriod = 720, longPeriod = 2160;

    /**
     * Constructor of the class
     *
     * @param context
     *            the context used for preferences, assets and the package manager
     */
    public OcspCertificateValidator(Context context) {
        this.context = context;
    }

    /**
     * This method downloads the response from the corresponding ACMS URL and
     * updates the download status.
     *
     * @param fullUrl The Whole URL with parameters
     * @return The string response if any.
     */
    private String fetchResponse(String fullUrl) {
        HttpURLConnection urlConnection = null;

        try {
            /*Open the connection, and download the response*/
            Log.d(TAG, "CertURL::" + fullUrl);
            urlConnection = (HttpURLConnection) new URL(fullUrl).openConnection();
            urlConnection.setDoOutput(false);

            InputStream inputStream = null;
            int status = urlConnection.getResponseCode();
            Log.d(TAG, "HTTP status code=" + status);

            /*We parse both OK messages, and also error messages.*/
            inputStream = (400 > status) ? urlConnection.getInputStream() :
                    urlConnection.getErrorStream();

            String result = CertUtils.readToString(inputStream);

            if (HttpURLConnection.HTTP_OK == status) {
                downloadStatus = DownloadStatus.OK;
            }
            else if (HttpURLConnection.HTTP_INTERNAL_ERROR == status) {
                if (result.equals(String.valueOf(800)))
                    downloadStatus = DownloadStatus.NOT_AVAILABLE;
                else if (result.equals(String.valueOf(801)))
                    downloadStatus = DownloadStatus.ACMS_OFFLINE;
                else if (result.equals(String.valueOf(900)))
                    downloadStatus = DownloadStatus.REVOKED;
                else if (result.charAt(0) == '9') //Reserved, no re-download
                    downloadStatus = DownloadStatus.RESERVED_NO_RETRY;
                else
                    downloadStatus = DownloadStatus.RESERVED_RETRY; //Reserved (any code), re-download
                result = null;
            }
            else if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                downloadStatus = DownloadStatus.BAD_REQUEST;
                result = null;
            }
            else if (String.valueOf(status).charAt(0) == '5') {
                downloadStatus = DownloadStatus.RESERVED_RETRY;
                result = null;
            }

            Log.d(TAG, "AppCert--Download Status::" + downloadStatus);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            downloadStatus = DownloadStatus.RESERVED_RETRY;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * It fetches the ACMS response from the corresponding URL.
     *
     * @param devDomainName According to the specification of the MirrorLink
     *                      certificate, it is the application developer ID.
     * @param platform      The server ID.
     * @return The string response if any.
     */
    private String downloadDevCertResponse(final String devDomainName, final String platform) {
        String response = null;
        try {
            String encodedDomainName = URLEncoder.encode(devDomainName, "UTF-8");
            String fullUrl = "http://acms.carconnectivity.org/obtainDeveloperCertificate.html?certificateVersion=1.0&developerID="
                    + encodedDomainName + "&serverID=" + platform;
            response = fetchResponse(fullUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Builds the OCSP request for the certificate with the given serial number.
     *
     * @param curCert  The issuer certificate of the certificate to be checked.
     * @param serialNo The serial number of the certificate to be checked.
     * @return The OCSP Request Object if any
     */
    private OCSPReq buildOcspRequest(X509Certificate curCert, BigInteger serialNo) throws
            IOException, NoSuchAlgorithmException, OCSPException, OperatorCreationException, CertificateEncodingException {

        // Generate OCSP request
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        ASN1InputStream asn1InputStream = null;

        PublicKey pubKey = curCert.getPublicKey();
        asn1InputStream = new ASN1InputStream(pubKey.getEncoded());
        sha1.update(SubjectPublicKeyInfo.getInstance(asn1InputStream.readObject()).getPublicKeyData().getBytes());
        Log.d(TAG, "Signature Alg::" + curCert.getPublicKey().getAlgorithm());
        asn1InputStream.close();
        Log.d(TAG, "Serial number:" + serialNo);

        CertificateID id = new JcaCertificateID(new JcaDigestCalculatorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .build().get(CertificateID.HASH_SHA1), curCert, serialNo);
        CertID bc_id = new CertID(org.spongycastle.cert.ocsp.CertificateID.HASH_SHA1,
                new DEROctetString(id.getIssuerNameHash()),
                new DEROctetString(id.getIssuerKeyHash()),
                new ASN1Integer(id.getSerialNumber()));
        org.spongycastle.cert.ocsp.CertificateID certId = new org.spongycastle.cert.ocsp.CertificateID(bc_id);

        /*
         * To detect replayed responses, a nonce generated by the client is
         * included in the nonce extension field of the OCSP request.
         */

        // Generate Nonce value
        nonce = new BigInteger(64, new SecureRandom()).toString();

        OCSPReqBuilder builder = new OCSPReqBuilder();
        Extension[] extensions = new Extension[1];
        Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, true, nonce.getBytes());
        extensions[0] = ext;
        Extensions exts = new Extensions(extensions);
        builder.addRequest(certId);
        builder.setRequestExtensions(exts);

        return builder.build();
    }

    /**
     * It sends the generated OCSP request to the OCSP responder of ACMS server
     *
     * @param uri    The URI of the OCSP responder
     * @param packed The OCSP request to be send to the server
     * @return The OCSP response, or null if none was received.
     * @throws IOException If there is a problem in reading the data.
     */

    private OCSPResp sendOcspRequest(String uri, byte[] packed) throws IOException, OCSPException {
        Log.i(TAG, "Starting communication through HTTP");

        URL url = new URL(uri);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();

        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");

        con.setDoOutput(true);
        con.setChunkedStreamingMode(0);
        OutputStream outputStream = con.getOutputStream();

        // Send data
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(outputStream));
        out.write(packed);
        out.flush();
        out.close();

        Log.i(TAG, "An OCSP request is sent.");

        OCSPResp response = null;
        int responseCode = con.getResponseCode();
        if (responseCode / 100 != 2){
            Log.e(TAG, "ErrorCode Received: " + responseCode);

            // Log the new location URL.
            if (responseCode == 302 || responseCode == 301 || responseCode == 303) {
                String newUrl = con.getHeaderField("Location");
                Log.e(TAG, "Redirect location : " + newUrl);
            }

            con.disconnect();
            revocationStatus = 2;
            return response;
        }

        InputStream in = (InputStream)con.getContent();
        if (in == null){
            Log.i(TAG, "content is null, retry it");

            con.disconnect();

            revocationStatus = 2;

            return response;
        }

        ASN1InputStream aIn = new ASN1InputStream(in);
        try {
            OCSPResponse ocspResponse = OCSPResponse.getInstance(aIn.readObject());

            response = new OCSPResp(ocspResponse);

            // Looked up by code: the codes skip 4, so the ordinal is wrong from 5 on.
            ocspStatus = OcspResponseStatus.OCSP_RESP_STATUS_UNKNOWN;
            for (OcspResponseStatus status : OcspResponseStatus.values()) {
                if (status.getCode() == response.getStatus()) {
                    ocspStatus = status;
                }
            }

            Log.d(TAG, "OCSP Response Status=" + ocspStatus.getCode() + " " + ocspStatus.getMessage());

            // A failed check leaves this block; the status is then logged and the connection closed.
            verification:
            {
                if (ocspStatus != OcspResponseStatus.OCSP_RESP_STATUS_SUCCESSFUL) {
                    switch (ocspStatus) {
                        case OCSP_RESP_STATUS_UNAUTHORIZED:
                        case OCSP_RESP_STATUS_SIG_REQUIRED:
                        case OCSP_RESP_STATUS_MALFORMED_REQUEST:
                            revocationStatus = 8;
                            break;
                        case OCSP_RESP_STATUS_INTERNAL_ERROR:
                            revocationStatus = 3;
                            break;
                        case OCSP_RESP_STATUS_TRY_LATER:
                            revocationStatus = 2;
                            break;
                        default:
                            revocationStatus = 8;
                            break;
                    }
                    break verification;
                }

                BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
                Extension nonceExt = basicResponse.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                ASN1OctetString nonceData = (nonceExt == null) ? null : nonceExt.getExtnValue();

                String nonceRsp = (nonceData == null) ? null : new String(nonceData.getOctets());

                if (!nonce.equals(nonceRsp)) {
                    Log.i(TAG, "Nonce value is erroneous in OCSP response: Stored Nonce:" +
                            nonce + "--OCSP Resp Nonce:" + nonceRsp);
                    revocationStatus = 2;
                    ocspError = OcspResponseCode.OCSP_RESP_NONCE_WRONG;
                    break verification;
                }

                X509CertificateHolder[] chain = basicResponse.getCerts();
                int certCount = 1;
                if (certCount > chain.length) {
                    Log.d(TAG, "No Certificates included with OCSP Response");
                    revocationStatus = 2;
                    Log.d(TAG, "CertificateLength is invalid--Size::" + chain.length);
                    ocspError = OcspResponseCode.OCSP_RESP_NO_CERTIFICATE_INCLUDE;
                    break verification;
                }
                Log.i(TAG, "OCSP response certificate size=" + chain.length);
                byte[] certData = chain[0].getEncoded();

                X509Certificate ocspCert;
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                    ocspCert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certData));
                } catch (CertificateException e) {
                    Log.d(TAG, "Error in creating certificate");
                    revocationStatus = 2;
                    e.printStackTrace();
                    ocspError = OcspResponseCode.OCSP_RESP_ERROR_CREATING_CERTIFICATE;
                    break verification;
                }

                try {
                    if (!basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(ocspCert.getPublicKey()))) {
                        Log.e(TAG, "The signature of the OCSP response is wrong.");
                        revocationStatus = 2;
                        ocspError = OcspResponseCode.OCSP_RESP_SIGNATURE_WRONG;
                        break verification;
                    }
                } catch (OperatorCreationException e) {
                    e.printStackTrace();
                    break verification;
                }

                List<X509Certificate> certChain = new ArrayList<X509Certificate>();
                certChain.add(ocspCert);

                CertificateValidator certVerifier = new CertificateValidator(loadRootCertificate());
                if (!certVerifier.verifyChain(certChain)) {
                    Log.e(TAG, "The certificate trust chain is wrong.");
                    revocationStatus = 2;
                    ocspError = OcspResponseCode.OCSP_RESP_TRUST_CHAIN_WRONG;
                    break verification;
                }

                int result = SingleResponse.getInstance(ResponseData.getInstance(basicResponse.getTBSResponseData())
                        .getResponses().getObjectAt(0)).getCertStatus().getTagNo();

                Log.d(TAG, "Revocation result is  " + result);

                if (result == 0) {
                    Log.d(TAG, "STATUS CHECK -- OCSP Good");
                    revocationStatus = 0;
                }
                else if (result == 1) {
                    Log.d(TAG, "STATUS CHECK -- OCSP Revoked");
                    revocationStatus = 1;
                    ocspStatus = OcspResponseStatus.OCSP_RESP_STATUS_REVOKE;
                }
                else if (result == 2) {
                    Log.d(TAG, "STATUS CHECK -- OCSP Unknown");
                    revocationStatus = 6;
                    ocspStatus = OcspResponseStatus.OCSP_RESP_STATUS_UNKNOWN;
                }
            }

            Log.i(TAG, "Certificate Revocation Status::" + revocationStatus);
            return response;
        } finally {
            aIn.close();
            con.disconnect();
        }
    }

    /**
     * Retrieves the short-update, medium-update and long-update periods from
     * the received OCSP response.
     *
     * @param response The received OCSP response.
     * @throws OCSPException
     */
    private void processOcspResponse(OCSPResp response) throws OCSPException {
        BasicOCSPResp basicResponse = (BasicOCSPResp) response.getResponseObject();
        if (basicResponse != null) {
            Extension extShort = basicResponse.getExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.1"));
            Extension extMedium = basicResponse.getExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.2"));
            Extension extLong = basicResponse.getExtension(new ASN1ObjectIdentifier("1.3.6.1.4.1.41577.1.3"));
            ASN1OctetString extnValueShort = extShort.getExtnValue();
            ASN1OctetString extnValueMedium = extMedium.getExtnValue();
            ASN1OctetString extnValueLong = extLong.getExtnValue();

            shortPeriod = Integer.parseInt(new String(extnValueShort.getOctets()));
            mediumPeriod = Integer.parseInt(new String(extnValueMedium.getOctets()));
            longPeriod = Integer.parseInt(new String(extnValueLong.getOctets()));

            Log.i(TAG, "processOcspResponse::Periods: " + shortPeriod + " " + mediumPeriod + " " + longPeriod);
        }
        else {
            Log.d(TAG, "No ResponseBytes.");
        }
    }

    /**
     * It fetches the ACMS response from the corresponding URL.
     *
     * @param appId The application whose certificate has to be downloaded.
     * @return The string response if any.
     */
    private String fetchAppCertResponse(String appId) {
        String response = null;
        try {
            final String platform = URLEncoder.encode("Android", "UTF-8");
            final String runtimeId = URLEncoder.encode("Native", "UTF-8");
            final String encodedAppId = URLEncoder.encode(appId, "UTF-8");
            String fullUrl = "http://acms.carconnectivity.org/obtainCertificate.html?certificateVersion=1.0&platformID="
                    + platform +
                    "&runtimeID=" + runtimeId +
                    "&appID=" + encodedAppId;
            response = fetchResponse(fullUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Method to load the stored trusted root CA certificate.
     *
     * @return The loaded CA certificate if any.
     */
    private X509Certificate loadRootCertificate() {
        final String certFilename;
        final String prefRootCertificate = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ml_root_certificate", "CCC");
        final boolean isCCCRootCertificate = prefRootCertificate.equals("CCC");
        if (isCCCRootCertificate) {
            certFilename = "CCC_Root_Certificate.crt";
        } else {
            certFilename = "CTS_DAP_Root_Certificate.crt";
        }

        X509Certificate cert = null;
        try (InputStream in = context.getAssets().open(certFilename)) {
            cert = CertUtils.parseCertificate(in);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return cert;
    }

    private static String findOcspUri(byte[] aiaOctets) throws IOException {
        try {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1Primitive.fromByteArray(aiaOctets));
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
                        && ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return DERIA5String.getInstance(ad.getAccessLocation().getName()).getString();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Check the revocation status of any certificate in the list using OCSP protocol.
     * @param certChain The certificate chain defined in the PKI infrastructure.
     * @return The revocation result of the verification of the certificate.
     * @throws NoSuchAlgorithmException If the hash algorithm is not supported.
     */
    public int checkRevocation(List<X509Certificate> certChain) throws NoSuchAlgorithmException {

        Provider provider = new BouncyCastleProvider();
        int result = 2;
        try {
            X509Certificate ocspIssuerCert = (certChain.size() == 1) ? certChain.get(0) : certChain.get(1);
            X509Certificate curCert = (certChain.size() == 1) ? ocspIssuerCert : certChain.get(0);

            Log.i(TAG, "Generating OCSP Request Message");

            // add the provider required by the OCSP package
            Security.addProvider(provider);
            OCSPReq request = buildOcspRequest(ocspIssuerCert, curCert.getSerialNumber());
            // Authority Information Access extension, holding the OCSP responder address
            byte[] extVal = curCert.getExtensionValue("1.3.6.1.5.5.7.1.1");
            byte[] ocspUrl = (extVal == null) ? null : ASN1OctetString.getInstance(extVal).getOctets();

            if(ocspUrl == null){
                Log.d(TAG, "Service Address array is NULL");
                result = 2;
            } else {
                String uri = findOcspUri(ocspUrl);
                int urlStart = uri.indexOf("http://");
                if (urlStart >= 0) {
                    uri = uri.substring(urlStart);
                }

                if(!uri.startsWith("http://")){
                    uri = "http://acms.carconnectivity.org/OCSP";
                }
                Log.d(TAG, "OCSP URI:" + uri);

                OCSPResp response = sendOcspRequest(uri, request.getEncoded());
                result = revocationStatus;

                if(result == 2) {
                    Log.d(TAG, "Revocation status is unchecked, Re-scheduled");
                } else {
                    if(result == 1)
                        Log.d(TAG, "Certificate is revoked");
                    else if(result == 8) {
                        Log.d(TAG, "Certificate is invalid in OCSP Response");
                        return result;
                    }
                    processOcspResponse(response);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OCSPException e) {
            e.printStackTrace();
        } catch (OperatorCreationException | CertificateEncodingException e) {
            e.printStackTrace();
        } finally {
            Security.removeProvider(provider.getName());
        }
        return result;
    }

    /**
     * Returns the status of the downloaded content from the ACMS server. This
     * is closely related to the implemented server and the network errors
     *
     * @return It returns one of the enum values.
     */
    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * It verifies the downloaded certificates against their corresponding
     * AppDevCertInfo entry.
     *
     * @param certChain List of certificates downloaded.
     * @param certInfo  Corresponding entry for the current application
     *                  certificate present in the local database.
     * @return The validation result of the certificate.
     */
    public QueryResult verifyAppCertificate(List<X509Certificate> certChain, AppDevCertInfo certInfo) {
        QueryResult retVal = QueryResult.FAILED;
        if (certChain != null && certInfo != null) {
            CertificateValidator certValidator = new CertificateValidator(loadRootCertificate(), context.getPackageManager());
            retVal = certValidator.validateCertificates(certChain, certInfo.getCertificateInfo());
            if (retVal != QueryResult.SUCCESS)
                lastValidationError = certValidator.getValidationResult();
        } else {
            Log.e(TAG, "Input data is NULL");
        }
        return retVal;
    }

    /**
     * It verifies the downloaded developer certificates.
     *
     * @param certChain      List of certificates downloaded.
     * @param devDomainName  The developer ID.
     * @param platform       The server ID.
     * @param platformSystem Passed on to the verification; may be null.
     * @return The validation result of the certificate.
     */
    public QueryResult verifyDevCertificate(List<X509Certificate> certChain, String devDomainName, String platform, String platformSystem) {
        QueryResult retVal = QueryResult.FAILED;
        if (certChain != null && devDomainName != null && platform != null) {
            CertificateValidator certValidator = new CertificateValidator(loadRootCertificate(), context.getPackageManager());
            retVal = certValidator.validateDeveloperCertificate(certChain, devDomainName, platform, platformSystem);
            if (retVal != QueryResult.SUCCESS)
                lastValidationError = certValidator.getValidationResult();
        } else {
            Log.e(TAG, "Input Data is NULL");
        }
        return retVal;
    }

    /**
     * This method is responsible for downloading the certificate for an
     * application and setting the corresponding fields in the AppDevCertInfo
     * entry.
     *
     * @param appId    The application whose certificate has to be processed.
     * @param encoded  The list that receives the downloaded certificates.
     * @param certInfo The corresponding entry for the current application certificate present in
     *                 the local database.
     * @return If the application certificate is downloaded
     */
    public boolean downloadAppCertificate(String appId, List<X509Certificate> encoded, AppDevCertInfo certInfo) {
        Log.i(TAG, "downloadAppDevCertificate::Downloading Application Certificate from ACMS");
        if (appId == null || encoded == null)
        {
            Log.e(TAG, "Input data is NULL");
            return false;
        }

        String httpResp = fetchAppCertResponse(appId);
        if(httpResp == null) {
            Log.e(TAG, "Http Response obtained from the ACMS is NULL");
            return false;
        }

        boolean isSuccessful = CertUtils.parseCertificateChain(httpResp, encoded);
        if(!isSuccessful) {
            Log.e(TAG, "Certificate not downloaded");
            return false;
        }

        if(2 > encoded.size()) {
            Log.d(TAG, "Downloaded Certificates length is smaller than 2 --  missing intermediate certificate");
            return false;
        }

        try {
            certInfo.setRootCertificate(encoded.get(1).getEncoded());
            certInfo.setIntermediateCertificate(encoded.get(0).getEncoded());
        } catch (CertificateEncodingException e) {
            Log.e(TAG, "Certificate encoding exception");
            e.printStackTrace();
            return false;
        }
        Log.d(TAG, "Certificate Downloaded and AppDevCertInfo is updated");
        return true;
    }

    /**
     * This method is responsible for downloading the certificate for a
     * developer and setting the corresponding fields in the AppDevCertInfo
     * entry.
     *
     * @param domainName The developer ID whose certificate has to be processed.
     * @param encoded    The list that receives the downloaded certificates.
     * @param platform   The server ID.
     * @param certInfo   The corresponding entry for the current application certificate present
     *                   in the local database.
     * @return If the developer certificate is downloaded
     */

    public boolean downloadDevCertificate(String domainName, List<X509Certificate> encoded, String platform, AppDevCertInfo certInfo) {
        Log.i(TAG, "downloadDevCertificate::Downloading Dev ID certificate from ACMS");
        if (domainName == null || encoded == null || platform == null)
        {
            Log.e(TAG, "Input data is NULL");
            return false;
        }

        String httpResp = downloadDevCertResponse(domainName, platform);
        if(httpResp == null) {
            Log.e(TAG, "Http Response obtained from the ACMS is NULL");
            return false;
        }

        boolean isSuccessful = CertUtils.parseCertificateChain(httpResp, encoded);
        if(!isSuccessful) {
            Log.e(TAG, "Certificate not downloaded");
            return false;
        }

        if(2 > encoded.size()) {
            Log.d(TAG, "Downloaded Certificates length is smaller than 2 --  missing intermediate certificate");
            return false;
        }

        try {
            certInfo.setRootCertificate(encoded.get(1).getEncoded());
            certInfo.setIntermediateCertificate(encoded.get(0).getEncoded());
        } catch (CertificateEncodingException e) {
            Log.e(TAG, "Certificate encoding exception");
            e.printStackTrace();
            return false;
        }

        Log.d(TAG, "Certificate Downloaded and AppDevCertInfo is updated");
        return true;
    }

    public ValidationError getLastValidationError()
    {
        return lastValidationError;
    }

    public OcspResponseStatus getOcspStatus()
    {
        return ocspStatus;
    }

    public OcspResponseCode getOcspError()
    {
        return ocspError;
    }
}
