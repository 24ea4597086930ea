/*
 * Exposes the TmApplicationServer UPnP service through jupnp annotations. Each remote action
 * becomes a call on the DataReader held by the shared ServerCallbackHub, and a missing reader or a
 * null result is turned into an ActionException carrying a ServiceError code. AppID strings are
 * checked by parseAppId and ProfileID values by TmServerManager.toProfileId before the reader is
 * asked. Changes pushed back through the NameCallback methods update the two evented state
 * variables and fire property changes. The first list or status query sets a one-shot flag that
 * enables the reader, and several actions first run the hub's device lock callback.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

// declare service properties
@UpnpService(serviceId = @UpnpServiceId("TmApplicationServer1"), serviceType = @UpnpServiceType(value = "TmApplicationServer", version = 1))
@UpnpStateVariables(value = {
	@UpnpStateVariable(name = "A_ARG_TYPE_AppStatus", sendEvents = false, datatype = "string"),
	@UpnpStateVariable(name = "A_ARG_TYPE_AppList", sendEvents = false, datatype = "string"),
	@UpnpStateVariable(name = "A_ARG_TYPE_AppID", sendEvents = false, datatype = "string"),
	@UpnpStateVariable(name = "A_ARG_TYPE_ProfileID", sendEvents = false, defaultValue = "0", datatype = "ui4"),
	@UpnpStateVariable(name = "A_ARG_TYPE_URI", sendEvents = false, datatype = "string"),
	@UpnpStateVariable(name = "A_ARG_TYPE_String", sendEvents = false, datatype = "string"),
	@UpnpStateVariable(name = "A_ARG_TYPE_Bool", sendEvents = false, datatype = "string", defaultValue = "false", allowedValues = {
		"true", "false" }),
	@UpnpStateVariable(name = "A_ARG_TYPE_INT", sendEvents = false, datatype = "ui4"),
	@UpnpStateVariable(name = "A_ARG_TYPE_AppCertificateInfo", sendEvents = false, datatype = "string") })
public class TmApplicationUpnpServerService implements NameCallback {

	private static final String TAG = "[MirrorLinkServer]" + TmApplicationUpnpServerService.class.getSimpleName();
	// Emits events named AppStatusUpdate and AppListUpdate, and is exposed through
	// getPropertyChangeSupport.
	private PropertyChangeSupport changeSupport = null;
	private ServerCallbackHub manager = null;
	// One-shot latch set only by notifyStarted and never reset in this class, so the reader is
	// enabled from there at most once.
	private AtomicBoolean started = new AtomicBoolean(false);

	// Evented status text, seeded from readDefault at construction and replaced by onValue; onName
	// sets it to null.
	@UpnpStateVariable(name = "AppStatusUpdate", sendEvents = true, datatype = "string")
	private String mAppStatusUpdate = "";

	// Evented list text, seeded with the same readDefault value and replaced by onName; onValue
	// sets it to null.
	@UpnpStateVariable(name = "AppListUpdate", sendEvents = true, datatype = "string")
	private String mAppListUpdate = "";
	
	public TmApplicationUpnpServerService() {
		changeSupport = new PropertyChangeSupport(this);
		manager = ServerCallbackHub.getInstance();
		// Registration happens before the seed read, so pushes to onName and onValue reach this
		// instance from here on.
		manager.setAppChangedCallback2(this);
		String oldValue = mAppStatusUpdate;
		syncFromCallback();
		// Only the status variable is announced, even though syncFromCallback seeds both fields
		// with the same text.
		firePropertyChange("AppStatusUpdate", oldValue, mAppStatusUpdate);
	}

	private void syncFromCallback() {
		DataReader dr = manager.getAppServerCallback();
		if (dr != null) {
			// If no reader is registered yet, both fields keep their empty initial value.
			mAppListUpdate = mAppStatusUpdate = dr.readDefault();
		}
	}

	private void firePropertyChange(String paramString, String oldValue, String newValue) {
		changeSupport.firePropertyChange(paramString, oldValue, newValue);
	}

	private void notifyStarted() {
		// compareAndSet lets only the first caller through, even when actions run concurrently; if
		// no reader exists at that moment the flag still stays true, and this path never enables a
		// reader registered later.
		if (started.compareAndSet(false, true)) {
			DataReader dr = manager.getAppServerCallback();
			if (dr != null) {
				dr.setEnabled(true);
			}
		}
	}

	// App IDs are always parsed as hexadecimal, with an optional 0x prefix
	private int parseAppId(String input) throws ActionException {
		// Examples: "0x1A" loses its prefix and parses to 26; "ffffffff" fits in 32 bits and
		// becomes the int -1, which keeps the unsigned bit pattern; "100000000" is above
		// 0xFFFFFFFF and becomes 0.
		int appId = 0;
		boolean flag = false;

		if (input != null) {
			input = input.trim();
			if (input.length() == 0)
				appId = 0;
			else {
				if (input.startsWith("0x") || input.startsWith("0X")) {
					input = input.substring(2);
				}

				long id;
				try {
					id = Long.parseLong(input, 16);
				} catch (NumberFormatException e) {
					// Text that is not hex, such as "zz", falls to 0 and so ends in BAD_APPID.
					id = 0;
				}
				if (id <= 0x00000000FFFFFFFFL)
					appId = (int) id;
				else
					appId = 0;

				flag = appId != 0;
			}
		}

		// A null, blank, unparsable, out-of-range or zero ID leaves flag false, so a returned ID
		// is never 0.
		if (!flag) {
			throw new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID
					.getMessage());
		}

		return appId;
	}

	@Override
	public void onName(String value) {
		// The status field is cleared, so only the list variable holds the latest push, and the
		// event is fired with null as its old value.
		mAppListUpdate = value;
		Log.i(TAG, "onAppListChanged(" + mAppListUpdate + ")");

		mAppStatusUpdate = null;
		firePropertyChange("AppListUpdate", null, mAppListUpdate);
	}

	@Override
	public void onValue(String value) {
		// Mirrors onName: the list field is cleared and only the status event is fired.
		mAppStatusUpdate = value;
		Log.i(TAG, "onAppStatusChanged(" + mAppStatusUpdate + ")");

		mAppListUpdate = null;
		firePropertyChange("AppStatusUpdate", null, mAppStatusUpdate);
	}

	/*
	 * Provide all the action methods
	 */
	@UpnpAction(out = { @UpnpOutputArgument(name = "AppCertified", stateVariable = "A_ARG_TYPE_Bool") })
	public String getAppCertificationStatus(@UpnpInputArgument(name = "AppID", stateVariable = "A_ARG_TYPE_AppID") String appId,
			@UpnpInputArgument(name = "AppCertFilter", stateVariable = "A_ARG_TYPE_String") String certFilter,
			@UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileIdRef)
			throws ActionException {

		// The lock callback runs before any argument is checked, so it runs even for requests that
		// are then rejected.
		ActionCallback callback = manager.getDeviceLockCallback();
		if (callback != null)
			callback.run2();

		if (profileIdRef == null)
			throw new ActionException(ServiceError.INVALID_ARG.getCode(), ServiceError.INVALID_ARG.getMessage());

		String certFilterLocal = certFilter != null ? certFilter : "";
		int appIdLocal = parseAppId(appId);

		int profileId = 0;
		long profileIdLong = profileIdRef.getValue();
		// A failure from toProfileId is rethrown as INVALID_ARG here, while the other actions let
		// that exception pass unchanged.
		try {
			profileId = TmServerManager.toProfileId(profileIdLong);
		} catch (ActionException e) {
			throw new ActionException(ServiceError.INVALID_ARG.getCode(), ServiceError.INVALID_ARG.getMessage());
		}

		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		// readWithName receives the parsed int ID, the filter with null replaced by an empty
		// string, and the converted profile; a null answer becomes ACTION_FAILED.
		String certStatus = dr.readWithName(appIdLocal, certFilterLocal, profileId);
		if (certStatus == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}
		Log.i(TAG, "GetAppCertificationStatus(AppID=" + appId + ") returns " + certStatus);

		return certStatus;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "AppCertification", stateVariable = "A_ARG_TYPE_AppCertificateInfo") })
	public String getApplicationCertificateInfo(@UpnpInputArgument(name = "AppID", stateVariable = "A_ARG_TYPE_AppID") String appId)
			throws ActionException {
		Log.d(TAG, "GetApplicationCertificateInfo(appId=" + appId + ")");

		ActionCallback callback = manager.getDeviceLockCallback();
		if (callback != null)
			callback.run2();

		int appIdLocal = parseAppId(appId);
		String appCertification;
		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		// readLabel takes only the parsed ID, because this action has no profile argument.
		appCertification = dr.readLabel(appIdLocal);
		if (appCertification == null) {
			Log.e(TAG, "Invalid appCertification");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		return appCertification;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "AppListing", stateVariable = "A_ARG_TYPE_AppList") })
	public String getApplicationList(
			@UpnpInputArgument(name = "AppListingFilter", stateVariable = "A_ARG_TYPE_String") String appListingFilter,
			@UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileIdRef)
			throws ActionException {
		String appList;

		Log.i(TAG, "GetApplicationList(" + appListingFilter + ")");

		// Runs before validation, so the first list request enables the reader even if that
		// request is then rejected.
		notifyStarted();

		if (profileIdRef == null)
			throw new ActionException(ServiceError.INVALID_ARG.getCode(), ServiceError.INVALID_ARG.getMessage());

		String appListingFilterLocal = appListingFilter != null ? appListingFilter : "";
		int profileId = TmServerManager.toProfileId(profileIdRef.getValue());

		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			// This action reports a missing reader or a null list as OP_REJECTED rather than
			// ACTION_FAILED.
			throw new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
		}

		appList = dr.readByName(appListingFilterLocal, profileId);
		if (appList == null) {
			Log.e(TAG, "Invalid Application List");
			throw new ActionException(ServiceError.OP_REJECTED.getCode(), ServiceError.OP_REJECTED.getMessage());
		}

		Log.d(TAG, "GetApplicationList() returns " + appList);

		return appList;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "AppStatus", stateVariable = "A_ARG_TYPE_AppStatus") })
	public String getApplicationStatus(@UpnpInputArgument(name = "AppID", stateVariable = "A_ARG_TYPE_AppID") String appId)
			throws ActionException {

		Log.i(TAG, "Application ID in getApplicationStatus : " + appId);

		// As in getApplicationList, this runs before the AppID is checked.
		notifyStarted();

		if (appId == null)
			throw new ActionException(ServiceError.BAD_APPID.getCode(), ServiceError.BAD_APPID.getMessage());

		int appIdLocal = 0;

		String appIdTrim = appId.trim();
		// An empty or "*" AppID skips parseAppId, which would reject it, and sends 0 to readAt;
		// any other text must be a valid nonzero hex ID.
		if (!appIdTrim.equals("") && !appIdTrim.equals("*"))
			appIdLocal = parseAppId(appIdTrim);

		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.CANT_DET_STATUS.getCode(), ServiceError.CANT_DET_STATUS.getMessage());
		}

		// A missing reader and a null status both map to CANT_DET_STATUS.
		String ret = dr.readAt(appIdLocal);
		if (ret == null)
			throw new ActionException(ServiceError.CANT_DET_STATUS.getCode(), ServiceError.CANT_DET_STATUS.getMessage());

		return ret;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "CertifiedAppList", stateVariable = "A_ARG_TYPE_String") })
	public String getCertifiedApplicationsList(
			@UpnpInputArgument(name = "AppCertFilter", stateVariable = "A_ARG_TYPE_String") String appCertFilter,
			@UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileIdRef)
			throws ActionException {
		Log.i(TAG, "GetCertifiedApplicationsList(" + appCertFilter + ")");

		// Only ProfileID presence and conversion are checked here; neither the lock callback nor
		// notifyStarted is called.
		if (profileIdRef == null)
			throw new ActionException(ServiceError.INVALID_ARG.getCode(), ServiceError.INVALID_ARG.getMessage());

		String appListingFilterLocal = appCertFilter != null ? appCertFilter : "";
		int profileId = TmServerManager.toProfileId(profileIdRef.getValue());

		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		String appCertifiedList = dr.readLabelByName(appListingFilterLocal, profileId);
		if (appCertifiedList == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		Log.i(TAG, "GetCertifiedApplicationsList() returns " + appCertifiedList);
		return appCertifiedList;
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "AppURI", stateVariable = "A_ARG_TYPE_URI") })
	public String launchApplication(@UpnpInputArgument(name = "AppID", stateVariable = "A_ARG_TYPE_AppID") String appId,
			@UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileIdRef)
			throws ActionException {

		Log.i(TAG, "LaunchApplication(" + appId + ")");

		ActionCallback callback = manager.getDeviceLockCallback();
		if (callback != null)
			callback.run2();

		// Here a missing ProfileID is reported as ACTION_FAILED, not INVALID_ARG.
		if (profileIdRef == null)
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());

		int profileId = TmServerManager.toProfileId(profileIdRef.getValue());
		int appIdLocal = parseAppId(appId);

		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			throw new ActionException(ServiceError.LAUNCH_FAILED.getCode(), ServiceError.LAUNCH_FAILED.getMessage());
		}

		// readRange yields the URI for the parsed ID and profile; a null answer becomes
		// LAUNCH_FAILED.
		String appURI = dr.readRange(appIdLocal, profileId);
		if (appURI == null) {
			Log.e(TAG, "Invalid App Uri");
			throw new ActionException(ServiceError.LAUNCH_FAILED.getCode(), ServiceError.LAUNCH_FAILED.getMessage());
		}

		// Notification happens only after a URI was obtained. It receives the AppID text exactly
		// as sent, for example "0x1A" rather than 26.
		ConfigStore notiCallback = manager.getNotiCallback();
		if (notiCallback != null)
			notiCallback.setLabel(appId);

		return appURI;
	}

	@UpnpAction(out = { @UpnpOutputArgument(name = "TerminationResult", stateVariable = "A_ARG_TYPE_Bool") })
	public String terminateApplication(@UpnpInputArgument(name = "AppID", stateVariable = "A_ARG_TYPE_AppID") String appId,
			@UpnpInputArgument(name = "ProfileID", stateVariable = "A_ARG_TYPE_ProfileID") UnsignedIntegerFourBytes profileIdRef)
			throws ActionException {

		// ProfileID is checked before AppID, so a request missing both fails with ACTION_FAILED
		// rather than BAD_APPID.
		if (profileIdRef == null) {
			Log.d(TAG, "Action Failed :: ProfileID is null ");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		int profileId = TmServerManager.toProfileId(profileIdRef.getValue());
		int appIdLocal = parseAppId(appId);

		String result;
		DataReader dr = manager.getAppServerCallback();
		if (dr == null) {
			Log.e(TAG, "Invalid reference to AppServerCallback");
			Log.d(TAG, "Action Failed :: Invalid reference to AppServerCallback ");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		// readLabelRange's string is returned as TerminationResult; a null answer becomes
		// ACTION_FAILED.
		result = dr.readLabelRange(appIdLocal, profileId);
		if (result == null) {
			Log.e(TAG, "Invalid termination result");
			Log.d(TAG, "Action Failed :: Invalid termination result ");
			throw new ActionException(ServiceError.ACTION_FAILED.getCode(), ServiceError.ACTION_FAILED.getMessage());
		}

		return result;
	}
}
