/*
 * Attests the components named in an AttestationRequest and fills an AttestationResponse with the
 * evidence. attest checks the inputs, the protocol version and the client's trust root, then
 * matches the requested component IDs against TerminalMode. For each application URL reported by
 * the ApplicationCallback, it reads the PCR value, extends it with a digest of the component's
 * identity, and obtains a quote over the client's nonce. Each DRM helper opens a convert session
 * on the one DrmManagerClient, sends a buffer whose first byte selects the operation, and returns
 * the converted bytes or null. The client exists only during attest.
 */
package com.htc.mirrorlinkserver.attestation;

import android.content.Context;
import android.drm.DrmConvertedStatus;
import android.drm.DrmManagerClient;
import android.util.Base64;
import android.util.Log;

import com.htc.mirrorlinkserver.attestation.AttestationTypes.TerminalMode;
import com.htc.mirrorlinkserver.model.KeyPairHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class Attester {

	private static final String logTag = "[MirrorLinkServer]" + Attester.class.getSimpleName();

	private ApplicationCallback componentLocator = null;
	/**
	 * Labels of the components chosen by collectComponentIds; attest fills this list before its
	 * attestation loop reads it.
	 */
	private ArrayList<String> componentIds = null;
	private AttestationRequest request = null;
	private AttestationResponse response = null;
	private Context context = null;
	private DrmManagerClient drmClient = null;

	public Attester(ApplicationCallback componentLocator, AttestationResponse outputResponse, AttestationRequest request) {
		this.componentLocator = componentLocator;
		this.request = request;
		this.response = outputResponse;
	}

	/**
	 * Compares every TerminalMode label with the ID and returns the last match, or null when none
	 * matches.
	 */
	private TerminalMode findComponent(String componentId) {
		TerminalMode component = null;
		TerminalMode [] components= TerminalMode.values();
		for (TerminalMode comp : components) {
			if (comp.getLabel().equals(componentId)) {
				component = comp;
			}
		}
		return component;
	}

	/**
	 * Only major version 1 is accepted, and the minor version is capped at 2. A client asking for
	 * minor version 5 is answered with 1.2, and one asking for 1.0 gets 1.0. On failure nothing is
	 * written to the response.
	 */
	private boolean verifyVersion() {
		boolean success = true;
		int majorVersion = request.getMajorVersion();
		int minorVersion = request.getMinorVersion();

		if (majorVersion != 1) {
			Log.e(logTag, "Client's Major version number is invalid");
			success = false;
		} else {
			response.setMajorVersion(majorVersion);			
			if (minorVersion > 2) {
				response.setMinorVersion(2);
			} else {
				response.setMinorVersion(minorVersion);
			}		
		}

		return success;
	}

	private boolean fillPcrValue(AttestationComponent component) {
		boolean success = false;
		byte[] pcrValue = readPcrValue();
		if (null != pcrValue) {
			byte[] encodedValue = Base64.encode(pcrValue, Base64.NO_WRAP);
			String pcrValueString =	new String(encodedValue);
			component.setPcrValue(pcrValueString);
			success = true;
		}
		return success;
	}

	/**
	 * Builds the evidence as the componentId bytes, then the URL bytes if given, then the SHA-1 of
	 * the encoded public key if given. The SHA-1 of that whole buffer goes to extendPcr10. For the
	 * UPNP component the buffer is id, URL and a 20-byte key hash, which is hashed once more down
	 * to 20 bytes.
	 */
	private boolean extendAttestationEvidence(String componentId, PublicKey publicKey, String url) {
		boolean success = false;
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
			return success;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			stream.write(componentId.getBytes());
			if (null != url) {
				stream.write(url.getBytes());
			}
			if (null != publicKey) {
				// digest() resets the MessageDigest, so the same instance can be reused below for
				// the outer hash.
				messageDigest.update(publicKey.getEncoded());
				stream.write(messageDigest.digest());
			}

		} catch (IOException e) {
			e.printStackTrace();
			return success;
		}

		messageDigest.update(stream.toByteArray());
		byte[] newPCRValue = extendPcr10(messageDigest.digest());
		if (null == newPCRValue) {
			Log.e(logTag, "Error in Extending attestation Evidence to TPM " + "in Component: "
					+ componentId);
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * The index is sent as the second byte through a byte cast, so an index of 256 is sent the
	 * same as 0.
	 */
	private byte[] readManufacturerCertificate(int index) {
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[] { 6, (byte)index };
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId,
				inputDrmRawContent);
		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
			drmClient.closeConvertSession(sessionId);
		}
		return result ;
	}

	/**
	 * The buffer holds a command byte plus 20 bytes, which is exactly one SHA-1 digest, so the
	 * digest must be at most 20 bytes long.
	 */
	private byte[] extendPcr10(byte[] digest)  {
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[21];
		inputDrmRawContent[0] = 1;
		System.arraycopy(digest, 0, inputDrmRawContent, 1, digest.length);
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId,
				inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
		}

		drmClient.closeConvertSession(sessionId);
		return result;
	}

	/**
	 * Compares Base64 forms of the client's trust-root bytes and a digest computed from the root
	 * certificate in the app assets. Any read, certificate or digest error returns false. It needs
	 * context, which attest sets before calling it.
	 */
	private boolean verifyTrustRoot() {
		boolean success = false;
		String clientRoot = new String (Base64.encode(request.getTrustRoot(), Base64.NO_WRAP));
		X509Certificate root = null;
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("CCC_Root_Certificate.crt");
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			root = (X509Certificate) factory.generateCertificate(inputStream);
		} catch (IOException e) {
			Log.d(logTag, "Exception while extracting data from assets");
			e.printStackTrace();
			return success;
		} catch (CertificateException e) {
			Log.d(logTag, "Exception while creating root certificate");
			e.printStackTrace();
			return success;
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA256");
		} catch (NoSuchAlgorithmException e) {
			Log.e(logTag, "Exception while getting an instance of message digest");
			e.printStackTrace();
			return success;
		}

		// The trust root is the SHA-256 hash of the bundled root certificate's public key
		messageDigest.update(root.getPublicKey().getEncoded());
		byte[] newTrustRoot = messageDigest.digest();

		String newTrustRootString = new String(Base64.encode(newTrustRoot, Base64.NO_WRAP));
		if (!newTrustRootString.equals(clientRoot)) {
			Log.e(logTag, "TrustRoot is invalid");
			Log.e(logTag, "Stored trustRoot:" + newTrustRootString + ", Client trustRoot:" + clientRoot);
		} else {
			success = true;
		}
		return success;
		
	}

	/**
	 * The quote needs a nonce. Quote info is obtained first because its bytes are the input to
	 * getQuoteSignature. Both values are Base64-encoded onto the component only when both calls
	 * succeed.
	 */
	private boolean fillQuote(AttestationComponent component) {
		boolean success = false;
		byte[] nonce = request.getNonce();
		if (null == nonce) {
			Log.e(logTag, "nonce value is NULL");
		} else {
			byte[] quoteInfoStructure = getQuoteInfo(nonce);
			if (null != quoteInfoStructure) {
				byte[] quoteSignature = getQuoteSignature(quoteInfoStructure);
				if (null != quoteSignature) {
					byte[] encodedQuoteInfoStructure = Base64.encode(quoteInfoStructure, Base64.NO_WRAP);
					String quoteInfoString = new String(encodedQuoteInfoStructure);
					component.setQuoteInfo(quoteInfoString);
					
					byte[] encodedQuoteSignature = Base64.encode(quoteSignature, Base64.NO_WRAP);
					String signatureString = new String(encodedQuoteSignature);
					component.setQuoteSignature(signatureString);
					success = true;
				}
			}
				
		}
		return success;
	}

	/**
	 * Nonces up to 20 bytes are accepted and zero-padded: a 16-byte nonce fills bytes 1 to 16 and
	 * leaves bytes 17 to 20 zero. A longer nonce returns null without opening a session.
	 */
	private byte[] getQuoteInfo(byte[] nonce) {
		if (nonce.length > 20) {
			Log.e(logTag, "nonce value exceeds 20 bytes");
			return null;
		}
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[21];
		inputDrmRawContent[0] = 2;
		System.arraycopy(nonce, 0, inputDrmRawContent, 1, nonce.length);
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId,
				inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
		}

		drmClient.closeConvertSession(sessionId);
		return result;
	}

	/**
	 * Must run after verifyVersion, because it parses the version strings that verifyVersion
	 * stored in the response. "*" selects every TerminalMode; any other ID selects only the named
	 * one, which attest has already confirmed exists. A component is kept when its major version
	 * equals the negotiated one, its minor version is not above it, and it is primary. With 1.1
	 * negotiated, a component at 1.2 is dropped.
	 */
	private boolean collectComponentIds() {
		String requestComponentId = request.getComponentId();
		int majorVersion = Integer.parseInt(response.getMajorVersion());
		int minorVersion = Integer.parseInt(response.getMinorVersion());

		componentIds = new ArrayList<String>();
		TerminalMode[] availableComp = null;
		
		if (requestComponentId.equals("*")) {
			availableComp = TerminalMode.values();
		} else {
			TerminalMode requestedComponent = findComponent(requestComponentId);
			availableComp = new TerminalMode[1];
			availableComp[0] = requestedComponent;
		}
		for (TerminalMode comp : availableComp) {
			if (comp.getMajorVersion() == majorVersion
					&& comp.getMinorVersion() <= minorVersion
					&& comp.isPrimary()) {
				componentIds.add(comp.getLabel());
			}
		}

		if (componentIds.size() > 0 ) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * The 49-byte buffer takes a command byte and at most 48 bytes of quote info; shorter input is
	 * zero-padded.
	 */
	private byte[] getQuoteSignature(byte[] quoteInfoStructure) {
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[49];
		inputDrmRawContent[0] = 3;
		System.arraycopy(quoteInfoStructure, 0, inputDrmRawContent, 1, quoteInfoStructure.length);
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId, inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
		}
		drmClient.closeConvertSession(sessionId);
		return result;
	}

	private byte[] readDeviceCertificate() {
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[]{5};
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId, inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
			drmClient.closeConvertSession(sessionId);
		}
		return result;

	}

	private int readManufacturerCertificateCount() {
		// The count is the first returned byte read as signed, so values above 127 come out
		// negative and fillCertificates then reads none. With no result the count is 0.
		byte count = 0;
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[] {4};
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId, inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
			drmClient.closeConvertSession(sessionId);
			if (null != result) {
				count = result[0];
			}
		}
		return count;
	}

	private byte[] readPcrValue() {
		int sessionId = drmClient.openConvertSession("application/mirrorlink.drm");
		byte[] inputDrmRawContent = new byte[] {0};
		DrmConvertedStatus drmConvertedStatus = drmClient.convertData(sessionId, inputDrmRawContent);

		byte[] result = null;
		if (null != drmConvertedStatus) {
			result = drmConvertedStatus.convertedData;
		}
		drmClient.closeConvertSession(sessionId);
		return result;
	}

	/**
	 * Fails only when the device certificate is missing. Each manufacturer certificate read, null
	 * or not, is passed to the response, which ignores nulls and keeps at most four.
	 */
	private boolean fillCertificates() {
		boolean success = false;
		byte[] deviceCertificate = readDeviceCertificate();
		if (null != deviceCertificate) {
			response.setDeviceCertificate(deviceCertificate);
			int count =  readManufacturerCertificateCount();
			for (int i = 0; i < count; i++) {
				byte[] manufacturerCertificate = readManufacturerCertificate(i);
				response.addManufacturerCertificate(manufacturerCertificate);
			}
			success = true;
		}
		return success;
	}

	/**
	 * Returns the first failing check as the result, or SUCCESSFUL_ATTESTATION once at least one
	 * component was added and the certificates were read. Only the success result is written into
	 * the response. sizeOfComponentId is passed through to the application lookup.
	 */
	public AttestationTypes.AttestationResult attest(Context context, int sizeOfComponentId) {
		Log.e(logTag, "Starting attestation of MirrorLinkServer Components");
		AttestationTypes.AttestationResult result = AttestationTypes.AttestationResult.ATTESTATION_FAILED;

		if (null == context || null == componentLocator || null == request
				|| null == response) {
			Log.e(logTag, "Input Data is NULL");
		} else {
			this.context = context;
			drmClient = new DrmManagerClient(context);
			if (!verifyVersion()) {
				result = AttestationTypes.AttestationResult.VERSION_NOT_SUPPORTED;
			} else {
				// Set as soon as the version is accepted, so later failures still leave
				// sizeOfSelect in the response.
				response.setSizeOfSelect(3);
				
				if (!verifyTrustRoot()) {
					result = AttestationTypes.AttestationResult.UNKNOWN_TRUST_ROOT;
				} else {
					String componentId = request.getComponentId();
					// A specific ID that matches no TerminalMode is rejected here, which keeps a
					// null from findComponent out of collectComponentIds.
					if (!componentId.equals("*") && 
							null == findComponent(componentId)) {
						result = AttestationTypes.AttestationResult.UNKNOWN_COMPONENT_ID;
					} else {
						if (!collectComponentIds()) {
							Log.e(logTag, "Component ID --unknown");
							result = AttestationTypes.AttestationResult.COMPONENT_NOT_EXISTING;
						} else {
							PublicKey publicKey = KeyPairHolder.getPublicKey();
							if (null == publicKey) {
								Log.e(logTag, "Unable to retrieve public key from KeyPair Utils");
							} else {
								byte[] encodedPublicKey = Base64.encode(publicKey.getEncoded(), Base64.NO_WRAP);
								String encodedString = new String(encodedPublicKey);
								boolean componentFilled = false;
								for (String id : componentIds) {
									List<String> componentURLs;
									// The device component has no application list. Its own label
									// is used as a single placeholder URL, which the loop below
									// recognises and turns into a null URL.
									if (id.equals(TerminalMode.DEVICE.getLabel())) {
										componentURLs = new ArrayList<String>();
										componentURLs.add(id);
									} else {
										componentURLs = componentLocator.listApplications(id, sizeOfComponentId);
									}
									if (null == componentURLs) {
										Log.e(logTag, "Component URL List is NULL for component::" + id + "..ignoring" + "component");
									} else {
										for (String urlFromOS : componentURLs) {
											AttestationComponent component = new AttestationComponent();
											component.setComponentId(id);

											if (!fillPcrValue(component)) {
												Log.e(logTag, "Error in retrieving PCR Value in Component: ");
												// A failure breaks only the loop over this
												// component's URLs. The outer loop moves on to the
												// next ID, and components already added stay in the
												// response.
												break;
											} 
												String componentURL;
												if (urlFromOS.equals(TerminalMode.DEVICE.getLabel())) {
													componentURL = null;
												} else {
													component.setUrl(urlFromOS);
													componentURL = urlFromOS;
												}
												PublicKey key = null;
												// Only the UPNP component folds the public key into
												// its evidence and reports it as
												// applicationPublicKey.
												if (id.equals(TerminalMode.UPNP.getLabel())) {
													key = publicKey;
												}
												if (!extendAttestationEvidence(id, key, componentURL)) {
													Log.e(logTag, "Error in Extending attestation evidence to the TPM");
													break;
												} else {
													if (!fillQuote(component)) {
														Log.e(logTag, "Error in getting the quoteInfoStructure and quoteSignature from"
																+ " TPM");
														break;
													} else {
														if (id
																.equals(TerminalMode.UPNP
																		.getLabel())) {
															component
																	.setApplicationPublicKey(encodedString);
														}
														response.addComponent(component);
														componentFilled = true;
													}
												}
										}
									}
								}
								// Certificates are read, and success reported, only if at least
								// one component was fully attested.
								if (componentFilled) {
									if (!fillCertificates()) {
										Log.e(logTag, "Error in retrieving the Device and the manufacturer certificate");
									} else {
										result = AttestationTypes.AttestationResult.SUCCESSFUL_ATTESTATION;
										response.setResult(result.ordinal());
									}
								}
							}
						}
					}
				}
			}
		}
		// Runs on every path that returns, including early failures, so the DRM client created in
		// this call is released.
		if (null != drmClient) {
			drmClient.release();
			drmClient = null;
		}
		return result;
	}
}
