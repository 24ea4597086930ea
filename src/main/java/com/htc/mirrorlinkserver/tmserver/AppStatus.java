/*
 * Records one application's status type per profile ID in a Hashtable, which AppStatusXmlWriter
 * reads back through getStatuses.
 */
package com.htc.mirrorlinkserver.tmserver;

import java.util.Hashtable;

public class AppStatus {
	
	private int appId = 0;
	private Hashtable<Integer, String> statuses = null; // ProfileId is key, StatusType is value
	
	public AppStatus() {
		statuses = new Hashtable<Integer, String>();
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}
	
	/**
	 * Negative profile IDs and null types are ignored; a repeated profile ID replaces its earlier
	 * type.
	 */
	public void putStatus(int profileId, String statusType) {
		if (profileId < 0 || statusType == null) {
			return;
		}
		statuses.put(profileId, statusType);
	}
	
	public String getStatus(int profileId) {
		return statuses.get(profileId);
	}
	
	public Hashtable<Integer, String> getStatuses() {
		return statuses;
	}
	
}
