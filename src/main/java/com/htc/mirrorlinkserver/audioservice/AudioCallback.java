/*
 * Callback interface reporting stream status and state changes as three integer values.
 */
package com.htc.mirrorlinkserver.audioservice;

public interface AudioCallback 
{
	public void onSessionInfo(RtpManager.StreamStatus status);
	public void onStateChanged(int callbackvalue,int i ,int eventType);
}
