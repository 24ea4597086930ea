package com.htc.mirrorlinkserver.tmserver;

/**
 * Callback receiving string values.
 */
public interface NameCallback {
	/**
	 * The two calls are separate, and this interface fixes no order between them.
	 */
	public abstract void onName(String name);

	public abstract void onValue(String value);
}
