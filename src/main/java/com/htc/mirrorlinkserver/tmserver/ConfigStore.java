/*
 * Declares a named store that reads values and labels by string key and writes values with an
 * integer code and name.
 */
package com.htc.mirrorlinkserver.tmserver;

/**
 * Store of string values and labels.
 */
public interface ConfigStore {
	public abstract String getName();

	public abstract String getValue(String key);

	public abstract void setValue(int code, String name, String value);

	public abstract String getLabel(String key);

	public abstract void setLabel(String label);
}
