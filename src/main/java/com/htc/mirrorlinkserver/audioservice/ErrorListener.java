/*
 * Listener told of a session error, its profile and whether the server side failed.
 */
package com.htc.mirrorlinkserver.audioservice;

public interface ErrorListener {
	public void onSessionError(int reason, int profile,boolean isrtpServer);
}
