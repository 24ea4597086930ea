package com.htc.mirrorlinkserver.tmserver;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Service manager with a 30 second lock timeout.
 */
class LockedServiceManager<T> extends DefaultServiceManager<T> {

	/**
	 * Creates the locked service manager.
	 * 
	 * @param service the local service to manage
	 * @param serviceClass the service class type
	 */
	public LockedServiceManager(LocalService<T> service, Class<T> serviceClass) {
		super(service, serviceClass);
	}

	/**
	 * Returns the lock timeout in ms.
	 * 
	 * @return the time in ms
	 */
	@Override
	protected int getLockTimeoutMillis() {
		// 30000 ms is 30 seconds to wait for the service lock before giving up.
		return 30000;
	}
}
