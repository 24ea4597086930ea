package com.htc.mirrorlinkserver.audioservice;

public interface SessionEventListener 
{
	/**
	 * Carries an event and its value for one profile.
	 */
	public void onProfileEvent(int event, int eventvalue,int profileValue);
}
