/*
 * Declares reads of string data by index, by index range or by name, plus matching label reads.
 * All but readDefault and setEnabled may fail with an ActionException. setEnabled takes a flag
 * that no read receives.
 */
package com.htc.mirrorlinkserver.tmserver;

import org.jupnp.model.action.ActionException;

/**
 * Supplies string data for the given arguments.
 */
public interface DataReader {
	public abstract String readDefault();

	public abstract String readAt(int index) throws ActionException;

	public abstract String readRange(int first, int second) throws ActionException;

	public abstract String readWithName(int first, String name, int second) throws ActionException;

	public abstract String readByName(String name, int index) throws ActionException;

	public abstract void setEnabled(boolean enabled);

	public abstract String readLabel(int index) throws ActionException;

	public abstract String readLabelRange(int first, int second) throws ActionException;

	public abstract String readLabelByName(String name, int index) throws ActionException;
}
