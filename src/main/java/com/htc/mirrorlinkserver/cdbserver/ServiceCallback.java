/*
 * Listener the manager passes to ProfileConnector for status events.
 */
package com.htc.mirrorlinkserver.cdbserver;

public interface ServiceCallback {
	
	public int handleServiceRequest(final String clientName, final int serviceId);
	
	public void onServiceStatus(final int status);
}
