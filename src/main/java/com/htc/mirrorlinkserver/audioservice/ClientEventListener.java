/*
 * Listener for client events, identified by app id, event code and error type.
 */
package com.htc.mirrorlinkserver.audioservice;

public interface ClientEventListener 
{
	public void onClientEvent(int appId, int event, int errorType);
}
