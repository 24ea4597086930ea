/*
 * Collects the values of an attestation response as strings ready for XML text nodes. Numbers
 * become decimal strings and certificate bytes become Base64 without line wraps. Attester fills it
 * during attestation, and AttestationResponseWriter reads it through the getters and leaves out
 * any field that is null.
 */
package com.htc.mirrorlinkserver.attestation;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class AttestationResponse {
	private String result = null;
	private String majorVersion = null;
	private String minorVersion = null;
	private String sizeOfSelect = null;
	private String deviceCertificate = null;
	
	/**
	 * Both lists are created empty in the constructor, so their getters never return null, and the
	 * add methods never insert a null entry.
	 */
	private List<String> manufacturerCertificates = null;
	private List<AttestationComponent> components = null;
	
	
	public AttestationResponse() {
		this.components = new ArrayList<AttestationComponent>();
		this.manufacturerCertificates =  new ArrayList<String>();
	}

	/**
	 * @return the majorVersion
	 */
	public String getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @param majorVersion
	 *            the majorVersion to set
	 */
	public void setMajorVersion(int majorVersion) {
		// Stored as a decimal string, so 1 becomes "1", which the writer puts straight into a text
		// node.
		this.majorVersion = String.valueOf(majorVersion);
	}
	
	public void addComponent(AttestationComponent component) {
		if (null != component) {
			components.add(component);
		}
	}
	
	public void setDeviceCertificate(byte[] deviceCertificate) {
		if (null != deviceCertificate) {
			this.deviceCertificate = Base64.encodeToString(deviceCertificate, Base64.NO_WRAP);
		} else {
			this.deviceCertificate = null;
		}
	}
	/**
	 * @return the minorVersion
	 */
	public String getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @param minorVersion
	 *            the minorVersion to set
	 */
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = String.valueOf(minorVersion);
	}
	
	public void addManufacturerCertificate(byte[] certificate) {
		if (null != certificate) {
			// The size is checked before adding, so sizes 0 through 3 still admit one more. At
			// most four certificates are kept and any later ones are dropped.
			if (manufacturerCertificates.size() <= 3) {
				String certificateString = Base64.encodeToString(certificate, Base64.NO_WRAP);
				manufacturerCertificates.add(certificateString);
			}
		}
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(int result) {
		this.result = String.valueOf(result);
	}

	/**
	 * @return the sizeOfSelect
	 */
	public String getSizeOfSelect() {
		return sizeOfSelect;
	}

	/**
	 * @param sizeOfSelect
	 *            the sizeOfSelect to set
	 */
	public void setSizeOfSelect(int sizeOfSelect) {
		// A value of -1 clears the field, and the writer then leaves out the sizeOfSelect element;
		// any other number, such as 3, is stored as "3".
		if (-1  == sizeOfSelect) {
			this.sizeOfSelect = null;
		} else {
			this.sizeOfSelect = String.valueOf(sizeOfSelect);
		}
	}

	/**
	 * @return the deviceCertificate
	 */
	public String getDeviceCertificate() {
		return deviceCertificate;
	}

	/**
	 * @return the manufacturerCertificates
	 */
	public List<String> getManufacturerCertificates() {
		return manufacturerCertificates;
	}

	/**
	 * @return the components
	 */
	public List<AttestationComponent> getComponents() {
		return components;
	}

}
