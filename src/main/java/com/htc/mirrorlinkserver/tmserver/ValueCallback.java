/*
 * Declares a callback that receives two string values through separate methods.
 */
package com.htc.mirrorlinkserver.tmserver;

/**
 * Callback receiving string values.
 */
public interface ValueCallback {
	public abstract void onFirstValue(String value);

	public abstract void onSecondValue(String value);
}
