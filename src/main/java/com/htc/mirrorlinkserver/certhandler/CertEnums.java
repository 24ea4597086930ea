/*
 * Groups the certificate-handling enumerations under one interface that serves only as a
 * namespace: OCSP reply codes and statuses, field identifiers, check and download outcomes,
 * validation errors, validity states and certificate sources. Most of these enums pair each
 * constant with a readable message returned by getMessage. CertValidity and CertSource ordinals
 * are what AppDevCertInfo writes into a Parcel, so their constant order is part of that format.
 */
package com.htc.mirrorlinkserver.certhandler;

public interface CertEnums {
	/**
	 * Each constant carries an integer and a message; OCSP_RESPONSE_GOOD has an empty message,
	 * while every other constant has a text starting with "Revocation:".
	 */
	public static enum OcspResponseCode {
		OCSP_RESPONSE_GOOD(0,""),
		OCSP_RESP_NONCE_WRONG(1,"Revocation: Nonce value is wrong in OCSP response"),
		OCSP_RESP_NO_CERTIFICATE_INCLUDE(2,"Revocation: No certificates included with OCSP response"),
		OCSP_RESP_ERROR_CREATING_CERTIFICATE(3,"Revocation: Error in creating certificate"),
		OCSP_RESP_SIGNATURE_WRONG(4,"Revocation: The signature of OCSP response is wrong"),
		OCSP_RESP_TRUST_CHAIN_WRONG(5,"Revocation: The certificate trust chain is wrong"),
		OCSP_RESP_STATUS_UNAUTHORIZED(6,"Revocation: unauthorized");
		
		private int code;
		private String message;
		
		private OcspResponseCode(int code, String message){
			this.code = code;
			this.message = message;
		}
		
		public String getMessage(){
			return message;
		}
	}
	
	/**
	 * Codes 0 to 3, 5 and 6 match the OCSP response status values, in which 4 is not assigned; 7
	 * and 8 extend the set. getCode returns the integer, which differs from ordinal() from
	 * SIG_REQUIRED onward, for example ordinal 4 but code 5.
	 */
	public static enum OcspResponseStatus{
		OCSP_RESP_STATUS_SUCCESSFUL(0,""),
		OCSP_RESP_STATUS_MALFORMED_REQUEST(1,"Revocation: malformedRequest"),
		OCSP_RESP_STATUS_INTERNAL_ERROR(2,"Revocation: internalError"),
		OCSP_RESP_STATUS_TRY_LATER(3,"Revocation: tryLayter"),
		OCSP_RESP_STATUS_SIG_REQUIRED(5,"Revocation: sigRequired"),
		OCSP_RESP_STATUS_UNAUTHORIZED(6,"Revocation: unauthorized"),
		OCSP_RESP_STATUS_UNKNOWN(7,"Revocation: Unknown"),
		OCSP_RESP_STATUS_REVOKE(8,"Revocation: Revoke");
		
		private int code;
		private String message;
		
		private OcspResponseStatus(int code,String message){
			this.code = code;
			this.message = message;
		}
		
		public int getCode(){
			return code;
		}
		public String getMessage(){
			return message;
		}
	}
	
	/**
	 * Has the same fourteen positions as InfoField in the same order, so a constant's ordinal
	 * picks its counterpart there; app_data sits where InfoField has APPLICATION_DATA.
	 */
	public static enum StoredField{
		packagename,
		app_id,
		signature_array,
		signing_entity, 
		cert_download_status, 
		cert_valid_status, 
		cert_revoke_status, 
		cert_status, 
		root_certificate, 
		intermediate_certificate, 
		app_data, 
		last_query_date, 
		first_cert_retrieval_date, 
		last_http_get_date;
	}

	public enum InfoField{
		PACKAGE_NAME,
		APP_ID,
		SIGNATURE_ARRAY,
		SIGNING_ENTITY,
		CERT_DOWNLOAD_STATUS,
		CERT_VALID_STATUS,
		CERT_REVOKE_STATUS,
		CERT_STATUS,
		ROOT_CERTIFICATE,
		INTERMEDIATE_CERTIFICATE,
		APPLICATION_DATA,
		LAST_QUERY_DATE,
		FIRST_CERT_RETRIEVAL_DATE,
		LAST_HTTP_GET_DATE;
	}
	
	/**
	 * Each check outcome carries the text returned by getMessage; OK is the only success value.
	 */
	public enum AppCheckResult {
		OK("OK"), 
		INVALID_APP_ID("App Id is invalid"),
		INVALID_TIME_STEMP("Time Stamp Hour is invalid"), 
		INVALID_SIGNING_ENTITY("Signing entity invalid"), 
		SIGNING_ENTITY_UNKNOWN("Signing entity unknown for the self-signed certificate"),
		SIGNING_ENTITY_NO_DEVELOPER_ID("No developerID found in certificate"),
		DOWNLOAD_FAILED("Download failed"), 
		VALIDATION_FAILED("Validation failed"), 
		OCSP_CHECK_FAILED("OCSP check failed"), 
		SELF_SIGNED_DEV_CERT_INVALID("Self-signed development certificate is invalid");

		private String message;

		private AppCheckResult(String f) {
			message = f;
		}

		public String getMessage() {
			return message;
		}
	}

	public static enum QueryResult {
		SUCCESS, FAILED, RETRY
	}
	
	/**
	 * Download outcomes whose messages start with "Download:", except OK.
	 */
	public static enum DownloadStatus {
		OK("OK"), 
		BAD_REQUEST("Download: Bad request"), 
		NOT_AVAILABLE("Download: No certificate available"), 
		ACMS_OFFLINE("Download: Certification Database offline"), 
		REVOKED("Download: Certificate has been revoked"), 
		RESERVED_RETRY("Download: Reserved and will retry"), 
		RESERVED_NO_RETRY("Download: Reserved for future use");

		private String message;

		private DownloadStatus(String f) {
			message = f;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Validation errors; None, in mixed case unlike the others, means no error.
	 */
	public static enum ValidationError {
		None("None"), 
		INVALID_EXPIRATION_DATE("Validation: Invalid expiration date"), 
		INVALID_CERTIFICAE_CHAIN("Validation: Invalid certificate chain"), 
		INVALID_APP_IDENTIFIER("Validation: Invalid App identifier"), 
		INVALID_DEV_IDENTIFIER("Validation: Invalid developer ID"), 
		INVALID_SERVER_ID("Validation: Invalid Server ID"), 
		INVALID_CLIENT_ID("Validation: Client ID is in the blacklist"),
		INVALID_APP_DEV_CERT_EXPIRED("Validation: App Dev cert expired");

		private String message;

		private ValidationError(String f) {
			message = f;
		}

		public String getMessage() {
			return message;
		}
	}
	
	/**
	 * Ordinals persist through AppDevCertInfo parceling, with VALID as 0 and UNCHECKED as 1, so
	 * adding constants anywhere but the end shifts previously parceled values.
	 */
	public static enum CertValidity {
		VALID,
		UNCHECKED,
		INVALID,
		RETRY_QUERY,
		RETRY_ACMS_OFFLINE,
		RETRY_DRIVE_GRACE;
	}
	
	/**
	 * Also parceled by ordinal in AppDevCertInfo, where UNKNOWN is the default.
	 */
	public static enum CertSource{
		CCC,//CCC
		ACMS,//ACMS certificate
		DEVELOPER,//Development certificate
		UNKNOWN;//Unknown Source
	}
}
