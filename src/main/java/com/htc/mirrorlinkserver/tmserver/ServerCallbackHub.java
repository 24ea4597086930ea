/*
 * Process-wide holder for callback objects, reached through getInstance. Components register with
 * the setters, e.g. NotiManager calls setNotiCallback(this) and later reads
 * getNotiStateListener(), and others fetch them through the matching getters. Each slot keeps only
 * the last object set, and setting null clears it.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.util.Log;

public class ServerCallbackHub {
	public static final String TAG = "[MirrorLinkServer]" + ServerCallbackHub.class.getSimpleName();
	private static ServerCallbackHub instance = null;

	// callbacks
	private DataReader appServerCallback = null;
	private NameCallback appChangedCallback = null;
	private StringResolver profileDirectoryCallback = null;
	private ActionCallback deviceLockCallback = null;
	private ConfigStore notiCallback = null;
	private ValueCallback notiStateListener = null;

	/**
	 * Creates the hub on first use and returns that same object until releaseInstance drops it.
	 */
	public static ServerCallbackHub getInstance() {
		if (instance == null) {
			Log.d(TAG, "UpnpCallbackHandler geInstance()");
			instance = new ServerCallbackHub();
		}
		return instance;
	}

    public void setAppChangedCallback2(NameCallback callback) {
		Log.d(TAG, "setAppChangedCallback()");
		appChangedCallback = callback;
	}

    public void setAppServerCallback2(DataReader callback) {
		Log.d(TAG, "\n setAppServerCallback() \n");
		appServerCallback = callback;
	}

	public void setDeviceLockCallback(ActionCallback callback) {
		Log.d(TAG, "\n setDeviceLockStatusCallback() \n");
		deviceLockCallback = callback;
	}

	public void setNotiStateListener(ValueCallback callback) {
		notiStateListener = callback;
	}

	public void setNotiCallback(ConfigStore callback) {
		notiCallback = callback;
	}

    public void setProfileDirectoryCallback2(StringResolver callback) {
		Log.d(TAG, "\n setProfileDirectoryCallback() \n");
		profileDirectoryCallback = callback;
	}

    public DataReader getAppServerCallback() {
		return appServerCallback;
	}

    public NameCallback getAppChangedCallback() {
		return appChangedCallback;
	}

    public StringResolver getProfileDirectoryCallback() {
		return profileDirectoryCallback;
	}

	public ActionCallback getDeviceLockCallback() {
		return deviceLockCallback;
	}

	public ConfigStore getNotiCallback() {
		return notiCallback;
	}

	public ValueCallback getNotiStateListener() {
		return notiStateListener;
	}

	/**
	 * Only clears the static reference: the next getInstance builds a new hub with every slot
	 * null, while callers still holding the old hub keep it and its callbacks.
	 */
	public void releaseInstance() {

		if (instance != null) {
			instance = null;
		}
	}

}
