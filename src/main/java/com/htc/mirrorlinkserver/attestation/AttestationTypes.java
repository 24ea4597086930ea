/*
 * Groups the enums used by the attestation code: attestation result codes, MirrorLink terminal
 * components with their label, version and primary flag, and the names of response fields.
 */
package com.htc.mirrorlinkserver.attestation;

public final class AttestationTypes {

	/**
	 * Attestation result enum.
	 *  
	 */
	enum AttestationResult {
		/**
		 * DapServer sends a failing result's ordinal as the response result code, so declaration
		 * order is the value sent. For example, UNKNOWN_TRUST_ROOT is 3 and ATTESTATION_FAILED is
		 * 5, and reordering or inserting constants changes these codes.
		 */
		SUCCESSFUL_ATTESTATION, COMPONENT_NOT_EXISTING, 
		VERSION_NOT_SUPPORTED, UNKNOWN_TRUST_ROOT, 
		UNKNOWN_COMPONENT_ID, ATTESTATION_FAILED
		 
			
		}
	
	/**
	 * TerminalMode enum holds the label,version and type of the terminal
	 * 
	 */
	public enum TerminalMode {

		/**
		 * Arguments are label, major version, minor version and primary flag; for example, HSML is
		 * version 1.2 and not primary, while DEVICE is 1.1 and primary.
		 */
		VNC("TerminalMode:VNC-Server", 1, 0, false), UPNP("TerminalMode:UPnP-Server", 1, 0, true), RTPS(
				"TerminalMode:RTP-Server", 1, 0, false), RTPC("TerminalMode:RTP-Client", 1, 0, false), CDB(
				"MirrorLink:CDB-Endpoint", 1, 1, false), DEVICE("MirrorLink:Device", 1, 1, true), HSML(
				"MirrorLink:HSML", 1, 2, false);

		private String	label			= null;
		private final int	majorVersion;
		private final int	minorVersion;
		private final boolean	isPrimaryDevice;

		private TerminalMode (final String label, final int majorVersion, final int minorVersion, boolean primaryDevice) {
			this.label = label;
			this.majorVersion = majorVersion;
			this.minorVersion = minorVersion;
			this.isPrimaryDevice = primaryDevice;
		}

		public String getLabel() {
			return label;
		}

		public int getMajorVersion() {
			return majorVersion;
		}

		public int getMinorVersion() {
			return minorVersion;
		}

		public boolean isPrimary() {
			return isPrimaryDevice;
		}
	}

	/**
	 * ResponseField holds the response tags
	 * 
	 */
	enum ResponseField {
		result, version, URL, oldValue, quoteInfo, attestation, componentID, majorVersion, minorVersion, sizeOfSelect, quoteSignature, deviceCertificate, attestationResponse, applicationPublicKey, manufacturerCertificate
	}
}
