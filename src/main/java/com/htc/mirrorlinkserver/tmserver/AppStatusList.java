/*
 * Collects AppStatus entries keyed by application ID, so there is one status per app, and a later
 * put for the same ID replaces the earlier one.
 */
package com.htc.mirrorlinkserver.tmserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class AppStatusList {
	
	private Hashtable<Integer, AppStatus> apps = null; // AppId is key
	
	public AppStatusList() {
		apps = new Hashtable<Integer, AppStatus>();
	}
	
	public AppStatus getApp(int appId) {
		return apps.get(appId);
	}
	
	/**
	 * Returns a new list snapshot in the Hashtable's enumeration order, which is unspecified.
	 */
	public ArrayList<AppStatus> getApps() {
		return Collections.list(apps.elements());
	}
	
	public void addApps(List<AppStatus> apps) {
		if ((apps == null) || (apps.size() <= 0)) {
			return;
		}
		for (AppStatus app : apps) {
			if (app != null) {
				// Keys by each status's own appId, so statuses still at ID 0 are dropped by
				// putApp.
				putApp(app.getAppId(), app);
			}
		}
	}
	
	public boolean putApp(int appId, AppStatus status) {
		if ((appId == 0) || (status == null)) {
			return false;
		} else {
			apps.put(appId, status);
			return true;
		}
	}
	
	public void clear() {
		apps.clear();
	}
	
	public void removeApp(int appId) {
		apps.remove(appId);
	}

}
