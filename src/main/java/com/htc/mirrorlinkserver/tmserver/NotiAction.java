/*
 * Holds one notification action: a hex id string, a display name, a launch flag and its icons,
 * which the XML writer reads back through the getters.
 */
package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.IconInfo;

import java.util.ArrayList;

public class NotiAction {
	private String actionId = "";
	private String actionName = "";
	private boolean launchApp = false;
	private ArrayList<IconInfo> icons;

	public NotiAction(String actionId, String actionName, boolean launchApp) {
		this.actionId = actionId;
		this.actionName = actionName;
		this.launchApp = launchApp;

		// The list is made here so addIcon never meets null; getIcons hands out this same list,
		// not a copy.
		icons = new ArrayList<IconInfo>();
	}

	public String getActionId() {
		return actionId;
	}

	public void addIcon(IconInfo iconInfo) {
		icons.add(iconInfo);
	}

	public String getActionName() {
		return actionName;
	}

	public boolean isLaunchApp() {
		return launchApp;
	}

	public ArrayList<IconInfo> getIcons() {
		return icons;
	}

}
