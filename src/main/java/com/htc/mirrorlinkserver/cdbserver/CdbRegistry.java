/*
 * Base registry whose methods keep no data: every getter except getCurrentService returns null,
 * and every add, remove, set and clear does nothing. Only currentService is stored.
 * CdbRegistryImpl overrides all of these with table- and list-backed versions.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.os.Bundle;

import java.util.List;

public class CdbRegistry {
	
	/**
	 * CdbRegistryImpl overrides both accessors with its own field, so on such an instance this one
	 * stays null.
	 */
	private ServiceDescription currentService = null;

	public void addServiceId (short serviceId) {
		
	}
	
	public void removeServiceId (short serviceId) {
		
	}
	
	public List<Short> getServiceIds() {
		
		return null;
	}
	
	public void addIntKey (int key) {
		
	}
	
	public void removeIntKey (int key) {
		
	}
	
	public List<Integer> getIntKeys() {
		
		return null;
	}
	
	public void setNamesByKey (int key, List<String> serviceNames) {
		
	}
	
	public List<String> getNamesByKey (int key) {
		
		return null;
	}
	
	public void removeNamesByKey (int key) {
		
	}
	
	public void setServiceNames (short serviceId, List<String> serviceNames) {
		
	}
	
	public void removeServiceKey (short serviceId) {
		
	}
	
	public List<String> getServiceNames (short serviceId) {
		return null;
	}

	public void removeServiceNames (String serviceName) {
		
	}
	
	public ServiceDescription getCurrentService() {
		return currentService;
	}

	public void setCurrentService(ServiceDescription currentService) {
		this.currentService = currentService;
	}

	public void clear() {
		
	}
	
	public Bundle decodeBundle(byte[] data) {
		return null;
	}
	
	public byte[] encodeBundle(Bundle bundleObj) {
		return null;
	}
}
