/*
 * Holds the values parsed from an attestation request: the protocol version numbers, the raw
 * trust-root and nonce bytes, and the requested component ID. Each stays zero or null until its
 * setter runs.
 */
package com.htc.mirrorlinkserver.attestation;

public class AttestationRequest {
	private int majorVersion = 0;
	private int minorVersion = 0;
	/**
	 * Both byte arrays are kept by reference, not copied.
	 */
	private byte[] trustRoot = null;
	private byte[] nonce = null;
	private String componentId = null;

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}
	public void setTrustRoot(byte[] trustRoot) {
		this.trustRoot = trustRoot;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public byte[] getTrustRoot() {
		return trustRoot;
	}
	
	public byte[] getNonce() {
		return nonce;
	}
	
	public String getComponentId() {
		return componentId;
	}
}
