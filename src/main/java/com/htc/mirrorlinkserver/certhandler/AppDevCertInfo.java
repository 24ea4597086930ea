/*
 * Holds one application's certificate record: package name, signature bytes, signing entity,
 * several dates kept as text, the certificate data object, the certificate's source, four validity
 * states and two raw certificate byte arrays. Setters and getters store and return references as
 * given, with no checks. writeToParcel and the private Parcel constructor must handle fields in
 * exactly the same order, and enum values travel as ordinals. Instances sort by the key of their
 * certificate data, so both objects being compared need that data set first.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.htc.mirrorlinkserver.certhandler.CertEnums.CertSource;
import com.htc.mirrorlinkserver.certhandler.CertEnums.CertValidity;
import com.htc.mirrorlinkserver.model.Application;

/**
 * Implements raw Comparable, so compareTo takes Object and casts it; passing anything other than
 * an AppDevCertInfo throws ClassCastException.
 */
public class AppDevCertInfo implements Parcelable, Comparable {
	private static final String TAG = "[MirrorLinkServer]" + AppDevCertInfo.class.getSimpleName();

	private String mPackageName = null;
	/**
	 * Starts as a fixed three-byte array rather than null, so a freshly built object parcels a
	 * non-null signature; setSignatureArray may later replace it with null.
	 */
	private byte[ ] mSignatureArray = {'h', 'T', 'C'};
	private String mLastQueryDate = null;
	private String mSigningEntity = null;
	private String mLastHttpGetDate = null;
	private String mFirstCertRetrievalDate = null;
	private Application mCertificateInfo = null;
	/**
	 * The source and the four CertValidity fields start from non-null defaults because
	 * writeToParcel calls ordinal() on each; setting any of them to null makes parceling throw
	 * NullPointerException.
	 */
	private CertSource mCertSource = CertSource.UNKNOWN;
	private CertValidity mCertDownloadStatus = CertValidity.UNCHECKED;
	private CertValidity mCertValidStatus = CertValidity.UNCHECKED;
	private CertValidity mCertRevokeStatus = CertValidity.UNCHECKED;
	private CertValidity mCertStatus = CertValidity.UNCHECKED;
	private byte[ ] mRootCertificate = null;
	private byte[ ] mIntermediateCertificate = null;

	public int compareCertificate(AppDevCertInfo appDevCertInfo) {
		// Delegates ordering to the key of the certificate data; both this object and the argument
		// must have had setCertificateInfo called with non-null data, or this throws
		// NullPointerException.
		return mCertificateInfo.getKey().compareTo(appDevCertInfo.getCertificateInfo().getKey());
	}

	public String getLastQueryDate() {
		return mLastQueryDate;
	}

	public void setCertificateInfo(Application cCertificateInfo) {
		mCertificateInfo = cCertificateInfo;
	}

	public void setCertDownloadStatus(CertValidity cCertDownloadStatus) {
		mCertDownloadStatus = cCertDownloadStatus;
	}

	public void setCertSource(CertSource cCertSource) {
		mCertSource = cCertSource;
	}

	public void setLastQueryDate(String lastQueryDate) {
		mLastQueryDate = lastQueryDate;
	}

	public void setSignatureArray(byte[ ] signatureArray) {
		mSignatureArray = signatureArray;
	}

	public String getSigningEntity() {
		return mSigningEntity;
	}

	public void setCertValidStatus(CertValidity cCertValidStatus) {
		mCertValidStatus = cCertValidStatus;
	}

	public void setSigningEntity(String signingEntity) {
		mSigningEntity = signingEntity;
	}

	public void setRootCertificate(byte[ ] rootCertificate) {
		mRootCertificate = rootCertificate;
	}

	public String getLastHttpGetDate() {
		return mLastHttpGetDate;
	}

	public void setCertRevokeStatus(CertValidity cCertRevokeStatus) {
		mCertRevokeStatus = cCertRevokeStatus;
	}

	public void setLastHttpGetDate(String lastHttpGetDate) {
		mLastHttpGetDate = lastHttpGetDate;
	}

	public String getFirstCertRetrievalDate() {
		return mFirstCertRetrievalDate;
	}

	public void setFirstCertRetrievalDate(String firstCertRetrievalDate) {
		mFirstCertRetrievalDate = firstCertRetrievalDate;
	}

	public void setIntermediateCertificate(byte[ ] intermediateCertificate) {
		mIntermediateCertificate = intermediateCertificate;
	}

	@Override
	public int compareTo(Object other) {
		return compareCertificate((AppDevCertInfo)other);
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setCertStatus(CertValidity cCertStatus) {
		mCertStatus = cCertStatus;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it also changes this object's
	 * signature.
	 */
	public byte[ ] getSignatureArray() {
		return mSignatureArray;
	}

	public Application getCertificateInfo() {
		return mCertificateInfo;
	}

	public CertSource getCertSource() {
		return mCertSource;
	}

	public CertValidity getCertDownloadStatus() {
		return mCertDownloadStatus;
	}

	public CertValidity getCertValidStatus() {
		return mCertValidStatus;
	}

	public CertValidity getCertRevokeStatus() {
		return mCertRevokeStatus;
	}

	public CertValidity getCertStatus() {
		return mCertStatus;
	}

	public byte[ ] getRootCertificate() {
		return mRootCertificate;
	}

	public byte[ ] getIntermediateCertificate() {
		return mIntermediateCertificate;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.i(TAG, "writeToParcel \n" + "mLastHttpGetDate : " + mLastHttpGetDate + "\n" + "mLastQueryDate : "
		        + mLastQueryDate);
		// Field order here is the wire format: the Parcel constructor reads the same sequence, so
		// adding, removing or reordering a write needs the matching change there. Null strings and
		// null byte arrays are written as markers that read back as null.
		dest.writeString(mPackageName);
		dest.writeByteArray(mSignatureArray);
		dest.writeString(mLastQueryDate);
		dest.writeString(mSigningEntity);
		dest.writeString(mLastHttpGetDate);
		dest.writeParcelable(mCertificateInfo, 0);
		// Enums go out as ordinals, so inserting or reordering constants in CertSource or
		// CertValidity changes what previously parceled values decode to.
		dest.writeInt(mCertSource.ordinal());
		dest.writeInt(mCertDownloadStatus.ordinal());
		dest.writeInt(mCertValidStatus.ordinal());
		dest.writeInt(mCertRevokeStatus.ordinal());
		dest.writeInt(mCertStatus.ordinal());
		dest.writeByteArray(mRootCertificate);
		dest.writeByteArray(mIntermediateCertificate);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel; it routes to
	 * the private constructor.
	 */
	public static Parcelable.Creator<AppDevCertInfo> CREATOR = new Parcelable.Creator<AppDevCertInfo>() {

		@Override
		public AppDevCertInfo createFromParcel(Parcel source) {
			return new AppDevCertInfo(source);
		}

		@Override
		public AppDevCertInfo[ ] newArray(int size) {
			return new AppDevCertInfo[size];
		}
	};

	private AppDevCertInfo(Parcel parcel) {
		mPackageName = parcel.readString();
		mSignatureArray = parcel.createByteArray();
		mLastQueryDate = parcel.readString();
		mSigningEntity = parcel.readString();
		mLastHttpGetDate = parcel.readString();
		// Passes Application's class loader so the nested Parcelable's class can be resolved while
		// unparceling.
		mCertificateInfo = parcel.readParcelable(Application.class.getClassLoader());
		// Indexes values() with the stored ordinal; an ordinal outside the enum's range throws
		// ArrayIndexOutOfBoundsException rather than falling back to a default.
		mCertSource = CertSource.values()[parcel.readInt()];
		mCertDownloadStatus = CertValidity.values()[parcel.readInt()];
		mCertValidStatus = CertValidity.values()[parcel.readInt()];
		mCertRevokeStatus = CertValidity.values()[parcel.readInt()];
		mCertStatus = CertValidity.values()[parcel.readInt()];
		mRootCertificate = parcel.createByteArray();
		mIntermediateCertificate = parcel.createByteArray();
		Log.i(TAG, "AppDevCertInfo constructor \n" + " mLastHttpGetDate : " + mLastHttpGetDate + "\n"
		        + "mLastQueryDate : " + mLastQueryDate);
	}

	/**
	 * Creates a record with the field defaults: null text and certificate fields, UNKNOWN source
	 * and UNCHECKED for all four states.
	 */
	public AppDevCertInfo() {
	}

}
