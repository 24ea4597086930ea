package com.htc.mirrorlinkserver.tmserver;

/**
 * Supplies string data for the given arguments.
 */
public interface DataReader {
	/**
	 * Index and name arguments carry no range or null rules here. Each implementation defines its
	 * own.
	 */
	public abstract String readDefault();

	public abstract String readAt(int index);

	public abstract String readRange(int first, int second);

	public abstract String readWithName(int first, String name, int second);

	public abstract String readByName(String name, int index);

	public abstract void setEnabled(boolean enabled);

	public abstract String readLabel(int index);

	public abstract String readLabelRange(int first, int second);

	public abstract String readLabelByName(String name, int index);
}
