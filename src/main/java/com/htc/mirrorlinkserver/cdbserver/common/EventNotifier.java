package com.htc.mirrorlinkserver.cdbserver.common;

import com.htc.mirrorlinkserver.cdbserver.ServiceCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of a CDB helper and passes each of its events to all of them as a service
 * status.
 */
public class EventNotifier {

	private final List<ServiceCallback> listeners = new CopyOnWriteArrayList<ServiceCallback>();

	public void addListener(ServiceCallback listener) {
		listeners.add(listener);
	}

	protected void notifyEvent(int event) {
		for (ServiceCallback listener : listeners) {
			listener.onServiceStatus(event);
		}
	}
}
