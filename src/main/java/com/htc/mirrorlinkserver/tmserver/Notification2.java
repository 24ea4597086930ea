/*
 * Mutable holder for one notification, which NotiManager fills and the XML writer reads.
 */
package com.htc.mirrorlinkserver.tmserver;

import com.htc.mirrorlinkserver.model.IconInfo;

import java.util.ArrayList;

public class Notification2 {
	private String notiId = null;
	private String title = null;
	private String body = null;
	private ArrayList<IconInfo> icons;
	private String appId = null;
	private ArrayList<NotiAction> actions;
	private String extra = null;

	/**
	 * Every string starts as "" and both lists start empty, so a notification with no title, body
	 * or actions still yields text for each field.
	 */
	public Notification2() {
		notiId = "";
		title = "";
		body = "";
		icons = new ArrayList<IconInfo>();
		appId = "";
		actions = new ArrayList<NotiAction>();
		extra = "";
	}

	public String getNotiId() {
		return notiId;
	}

	public void addAction(NotiAction action) {
		actions.add(action);
	}

	public void addIcon(IconInfo iconInfo) {
		icons.add(iconInfo);
	}

	public void setNotiId(String notiId) {
		this.notiId = notiId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Returns the live list, so icons added later through addIcon appear in it.
	 */
	public ArrayList<IconInfo> getIcons() {
		return icons;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public ArrayList<NotiAction> getActions() {
		return actions;
	}
}
