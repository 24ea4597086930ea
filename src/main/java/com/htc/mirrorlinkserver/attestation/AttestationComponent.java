package com.htc.mirrorlinkserver.attestation;

public class AttestationComponent {
	private String componentId = null;
	private String pcrValue = null;
	private String quoteInfo = null;
	private String quoteSignature = null;
	private String url = null;
	private String applicationPublicKey = null;

	/**
	 * @return the componentId
	 */
	public String getComponentId() {
		return componentId;
	}

	/**
	 * @param componentId
	 *            the componentId to set
	 */
	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	/**
	 * @return the pcrValue
	 */
	public String getPcrValue() {
		return pcrValue;
	}

	/**
	 * @param pcrValue
	 *            the pcrValue to set
	 */
	public void setPcrValue(String pcrValue) {
		this.pcrValue = pcrValue;
	}

	/**
	 * @return the quoteInfo
	 */
	public String getQuoteInfo() {
		return quoteInfo;
	}

	/**
	 * @param quoteInfo
	 *            the quoteInfo to set
	 */
	public void setQuoteInfo(String quoteInfo) {
		this.quoteInfo = quoteInfo;
	}

	/**
	 * @return the quoteSignature
	 */
	public String getQuoteSignature() {
		return quoteSignature;
	}

	/**
	 * @param quoteSignature
	 *            the quoteSignature to set
	 */
	public void setQuoteSignature(String quoteSignature) {
		this.quoteSignature = quoteSignature;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the applicationPublicKey
	 */
	public String getApplicationPublicKey() {
		return applicationPublicKey;
	}

	/**
	 * @param applicationPublicKey
	 *            the applicationPublicKey to set
	 */
	public void setApplicationPublicKey(String applicationPublicKey) {
		this.applicationPublicKey = applicationPublicKey;
	}

}
