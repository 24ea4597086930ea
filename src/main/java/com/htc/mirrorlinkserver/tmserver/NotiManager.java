/*
 * Tracks which applications may post notifications, which of them the client allows, and which
 * notifications are still pending. The constructor registers this object with the
 * ServerCallbackHub singleton. The send methods check the allow mode, pick a free number and store
 * the notification in both notiIds and notiById. They then pass the newest pending id to the hub's
 * noti state listener. setValue, cancelNotification, setLabel and clearAll remove entries, and
 * getValue replaces the allow mode. Table access is guarded by this object's monitor, and
 * callbacks run after it is released.
 */
package com.htc.mirrorlinkserver.tmserver;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.htc.mirrorlinkserver.model.Application;
import com.htc.mirrorlinkserver.model.IconInfo;
import com.htc.mirrorlinkserver.model.StateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotiManager implements ConfigStore {
	private static final String TAG = "[MirrorLinkServer]" + NotiManager.class.getSimpleName();
	private StateListener serverBridge = null;
	private ServerCallbackHub callbackHub = null;
	private Map<Integer, Application> supportedApps = new HashMap<Integer, Application>();
	private List<Integer> allowedAppIds = new ArrayList<Integer>();
	private boolean allowAll = false;
	private boolean allowNone = false;

	/**
	 * Pending ids in insertion order, each shaped "0xNNNNNNNN@0xAAAAAAAA". notiById holds exactly
	 * the same keys, because every add and remove touches both inside one locked block.
	 */
	private List<String> notiIds = new ArrayList<String>();
	private Map<String, Notification2> notiById = new HashMap<String, Notification2>();

	public NotiManager(StateListener serverBridge) {
		this.serverBridge = serverBridge;

		callbackHub = ServerCallbackHub.getInstance();
		callbackHub.setNotiCallback(this);

		this.allowAll = false;
		this.allowNone = false;
	}

	/**
	 * Under allowAll an app must also be in supportedApps; under allowNone nothing passes;
	 * otherwise only ids in allowedAppIds pass.
	 */
	private synchronized boolean isAllowed(int appId) {
		boolean ret;
		if (this.allowAll)
			ret = this.supportedApps.containsKey(appId);
		else if (this.allowNone)
			ret = false;
		else
			ret = this.allowedAppIds.contains(appId);
		return ret;
	}

	/**
	 * Joins the supported ids as eight-digit uppercase hex in HashMap order, e.g. ids 1 and 255
	 * give "0x00000001,0x000000FF" in either order, and -1 prints as 0xFFFFFFFF. An empty map
	 * gives "".
	 */
	private synchronized String buildSupportedAppIds() {
		String appIds = "";
		for (int appId : supportedApps.keySet()) {
			if (appIds != "")
				appIds += ",";
			appIds += String.format("0x%08X", appId);
		}
		Log.d(TAG, "buildSupportedAppIDs : " + appIds);
		return appIds;
	}

	/**
	 * Returns the most recently added id still pending, or "" when none are.
	 */
	private synchronized String getLatestNotiId() {
        if (!notiIds.isEmpty()) {
            return notiIds.get(notiIds.size() - 1);
        } else {
            return "";
        }
	}

	/**
	 * Returns the oldest pending id whose part after '@' equals appKey exactly, or null. It reads
	 * notiIds without locking, so setLabel calls it inside its synchronized block. Every stored id
	 * contains '@', so parts[1] exists.
	 */
	private String findNotiIdByApp(String appKey) {
		for (String notiId : notiIds) {
			String[] parts = notiId.split("@");
			if (parts[1].equals(appKey))
				return notiId;
		}
		return null;
	}

	/**
	 * Returns the notification's number when queued, or 0 if app is null or not allowed. icon and
	 * actions must be non-null.
	 */
	public int sendClientNotification(Application app, String title, String body, Uri icon, List<Bundle> actions) {
		if (app == null) {
			return 0;
		}

		String appKey = String.format("0x%08X", app.getId());
		String notiId;
		int id;
		synchronized (this) {
			if (this.allowNone || (!this.allowAll && !this.allowedAppIds.contains(app.getId()))) {
				return 0;
			}
			// The number comes from the current pending count, not a running counter, e.g. two
			// pending gives "0x00000003", moved past any number still pending for this app.
			id = this.notiIds.size();
			while (this.notiById.containsKey(String.format("0x%08X", id + 1) + "@" + appKey))
				id++;
			notiId = String.format("0x%08X", id + 1) + "@" + appKey;
		}

		// The notification is built outside the lock; only the number choice and the table insert
		// are guarded.
		Notification2 notification = new Notification2();
		notification.setNotiId(notiId);
		notification.setAppId(appKey);
		notification.setTitle(title);
		notification.setBody(body);
		notification.addIcon(new IconInfo("", 0, 0, 0, icon.toString()));
		Log.d(TAG, "sendClientNotification from " + app.getKey() + ", title : " + title + ", body : " + body + ", notiID : " + notiId);

		for (Bundle extra : actions) {
		    // A Bundle without ACTION_ID yields 0, giving "0x00000000"; a missing name or icon URL
		    // becomes "" and launch defaults to false.
		    String actionId = String.format("0x%08X", extra.getInt("ACTION_ID"), "");
		    String actionName = extra.getString("ACTION_NAME", "");
		    boolean launchApp = extra.getBoolean("LAUNCH_APP", false);
		    String iconUrl = extra.getString("ICON_URL", "");

			NotiAction action = new NotiAction(actionId, actionName, launchApp);
			action.addIcon(new IconInfo("", 0, 0, 0, iconUrl));
			notification.addAction(action);
		}

		// update tables
		synchronized (this) {
			this.notiIds.add(notiId);
			this.notiById.put(notiId, notification);
		}

		// The id is read after the lock is released, so it can already reflect another thread's
		// change.
		ValueCallback stateListener = callbackHub.getNotiStateListener();
		if (stateListener != null) {
			String newNotiId = getLatestNotiId();
			stateListener.onSecondValue(newNotiId);
		}
		// Returns the bare number, e.g. 3 for "0x00000003@...", which cancelNotification later
		// takes to rebuild the key.
		return id + 1;
	}

	@Override
	public String getName() {
		return buildSupportedAppIds();
	}

	@Override
	public String getValue(String appIds) {
		Log.d(TAG, "setAllowedApplications : " + appIds);
		List<Application> deniedApps = null;
		synchronized (this) {
			allowedAppIds.clear();
			allowAll = false;
			allowNone = false;

			if (appIds == null) {
				allowNone = true;
				deniedApps = new ArrayList<Application>(supportedApps.values());
			} else if (appIds.isEmpty()) {
				allowNone = true;
				deniedApps = new ArrayList<Application>(supportedApps.values());
			} else if (appIds.equals("*")) {
				// No denied list is built here, so switching to all sends no flag callbacks.
				allowAll = true;
			} else {
				String[] parts = appIds.split(",");
				for (String part : parts) {
					try {
						// intValue keeps the low 32 bits, so "0xFFFFFFFF" becomes -1 and matches
						// an app whose getId() is -1; an unparsable part is logged and skipped.
						allowedAppIds.add(Long.decode(part).intValue());
					} catch (NumberFormatException e) {
						Log.e(TAG, "setAllowedApplications, invalid app id : " + part);
					}
				}

				deniedApps = new ArrayList<Application>();
				for (Application app : supportedApps.values()) {
					if (!allowedAppIds.contains(app.getId())) {
						deniedApps.add(app);
					}
				}
			}
		}

		// One onFlagChanged(key, false) per denied supported app, sent after the lock is released.
		if (deniedApps != null) {
			for (Application app : deniedApps) {
				serverBridge.onFlagChanged(app.getKey(), false);
			}
		}

		return appIds;
	}

	@Override
	public void setValue(int notiState, String notiId, String actionId) {
		// notiId is notiID@appID
		if (notiId == null || actionId == null) {
			Log.e(TAG, "invokeNotiAction, invalid arguments");
			return;
		}
		// A key with no '@' or with more than one is rejected, e.g. "0x00000002@0x000000FF" splits
		// into notiIdV 2 and appV 255.
		String[] parts = notiId.split("@");
		if (parts.length != 2) {
			Log.e(TAG, "invokeNotiAction, invalid notiId : " + notiId);
			return;
		}
		String notiV = parts[0];
		int appV;
		int notiIdV;
		int actionIdV;
		try {
			appV = Long.decode(parts[1]).intValue();
			notiIdV = Long.decode(notiV).intValue();
			actionIdV = Long.decode(actionId).intValue();
		} catch (NumberFormatException e) {
			Log.e(TAG, "invokeNotiAction, invalid notiId : " + notiId + ", actionId : " + actionId);
			return;
		}
		Log.d(TAG, "invokeNotiAction, notiId : " + notiIdV + ", actionId : " + actionIdV);

		// The bridge is told before the tables change, and it is told even when the id is not
		// pending.
		serverBridge.onStateChanged(notiIdV, appV, actionIdV);

		// update tables
		synchronized (this) {
			if (notiIds.contains(notiId)) {
				notiIds.remove(notiId);
				notiById.remove(notiId);
			}
		}

		// The listener is updated whether or not anything was removed.
		ValueCallback stateListener = callbackHub.getNotiStateListener();
		if (stateListener != null) {
			String newNotiId = getLatestNotiId();
			stateListener.onSecondValue(newNotiId);
		}
	}

	/**
	 * A repeated add, or a remove of an absent app, changes nothing and sends no callbacks.
	 */
	public void setNotificationSupported(Application app, boolean supported) {
		if (app == null) {
			Log.d(TAG, "setNotificationSupported, app is null");
			return;
		}

		boolean notify = true;
		synchronized (this) {
			int appId = app.getId();
			if (supported) {
				if (!this.supportedApps.containsKey(appId)) {
					this.supportedApps.put(appId, app);
				} else {
					notify = false;
				}
			} else {
				if (this.supportedApps.containsKey(appId)) {
					this.supportedApps.remove(appId);
				} else {
					notify = false;
				}
			}
		}

		Log.d(TAG, "setNotificationSupported : " + app.getKey() + " " + supported + " " + notify);
		// On a real change serverBridge gets the new flag and the listener gets the rebuilt id
		// list through onFirstValue.
		if (notify) {
			this.serverBridge.onFlagChanged(app.getKey(), supported);
			ValueCallback stateListener = callbackHub.getNotiStateListener();
			if (stateListener != null) {
				stateListener.onFirstValue(buildSupportedAppIds());
			}
		}
	}

	public boolean isNotificationEnabled(Application app) {
		// app must be non-null, since getId() is called without a check.
		boolean ret = this.isAllowed(app.getId());
		Log.d(TAG, "getNotificationEnabled : " + app.getKey() + " " + ret);
		return ret;
	}

	public boolean cancelNotification(Application app, int notiID) {
		if (app == null) {
			Log.d(TAG, "cancelNotification, app is null");
			return false;
		}

		boolean removed = false;
		// Rebuilds the stored key, e.g. notiID 3 for app id 31 gives "0x00000003@0x0000001F".
		String notiId = "" + String.format("0x%08X", notiID) + "@" + String.format("0x%08X", app.getId());
		Log.d(TAG, "cancelNotification : " + app.getKey() + ", notiID : " + notiID);

		synchronized (this) {
			// update tables
			if (notiIds.contains(notiId)) {
				notiIds.remove(notiId);
				notiById.remove(notiId);
				removed = true;
			}
		}

		// Unlike setValue and setLabel, this method does not notify the listener when no entry
		// matched.
		if (removed) {
			ValueCallback stateListener = callbackHub.getNotiStateListener();
			if (stateListener != null) {
				String newNotiId = getLatestNotiId();
				stateListener.onSecondValue(newNotiId);
			}
		}
		return removed;
	}

	/**
	 * Returns the sequence number, or 0 when the app is null or not allowed.
	 */
	public int sendVncNotification(Application app) {
		if (app == null) {
			return 0;
		}

		String appKey = String.format("0x%08X", app.getId());
		String notiId;
		int id;
		synchronized (this) {
			if (this.allowNone || (!this.allowAll && !this.allowedAppIds.contains(app.getId())))
				return 0;
			id = this.notiIds.size();
			while (this.notiById.containsKey(String.format("0x%08X", id + 1) + "@" + appKey))
				id++;
			notiId = String.format("0x%08X", id + 1) + "@" + appKey;
		}
		Log.d(TAG, "sendVncNotification : " + app.getKey() + ", notiID " + notiId);

		// Title and body stay "" from the Notification2 constructor; one blank icon and one blank
		// action are added, so neither list is empty.
		Notification2 notification = new Notification2();
		notification.setNotiId(notiId);
		notification.setAppId(appKey);
		notification.addIcon(new IconInfo("", 0, 0, 0, ""));
		NotiAction action = new NotiAction("", "", false);
		action.addIcon(new IconInfo("", 0, 0, 0, ""));
		notification.addAction(action);

		// update tables
		synchronized (this) {
			this.notiIds.add(notiId);
			this.notiById.put(notiId, notification);
		}

		ValueCallback stateListener = callbackHub.getNotiStateListener();
		if (stateListener != null) {
			String newNotiId = getLatestNotiId();
			stateListener.onSecondValue(newNotiId);
		}

		return id + 1;
	}

	@Override
	public String getLabel(String notiId) {
		Log.d(TAG, "getNotification");

		Notification2 noti = null;
		synchronized (this) {
			if (this.notiById.containsKey(notiId))
				noti = this.notiById.get(notiId);
		}

		// An unknown or already removed id yields ""; otherwise the text is whatever
		// NotiXmlBuilder.buildXml returns.
		String xml = "";
		if (noti != null)
			xml = NotiXmlBuilder.buildXml(noti);

		return xml;
	}

	public void clearAll() {
		// Every supported app is collected for a false flag, except in allowNone mode, where none
		// are collected.
		List<Application> deniedApps = new ArrayList<Application>();

		synchronized (this) {
			if (!allowNone) {
				Collection<Application> apps = supportedApps.values();
				if (allowAll) {
					for (Application app : apps) {
						if (!deniedApps.contains(app))
							deniedApps.add(app);
					}
				} else {
					for (Application app : apps) {
						if (!deniedApps.contains(app))
							deniedApps.add(app);
					}
				}
			}

			// All four tables are emptied, but allowAll and allowNone keep their values and the
			// listener is not called.
			notiIds.clear();
			notiById.clear();
			supportedApps.clear();
			allowedAppIds.clear();
		}

		for (Application app : deniedApps) {
			serverBridge.onFlagChanged(app.getKey(), false);
		}
	}

	@Override
	public void setLabel(String appId) {
		Log.d(TAG, "onLaunchApplication : " + appId);

		synchronized (this) {
			String notiId = findNotiIdByApp(appId);
			if (notiId != null && notiIds.contains(notiId)) {
				notiIds.remove(notiId);
				notiById.remove(notiId);
			}
		}

		ValueCallback stateListener = callbackHub.getNotiStateListener();
		if (stateListener != null) {
			String newNotiId = getLatestNotiId();
			stateListener.onSecondValue(newNotiId);
		}
	}
}
