package com.htc.mirrorlinkserver.tmserver;

import org.jupnp.model.action.ActionException;

/**
 * Callback running an action that may fail with an {@link ActionException}.
 */
public interface ActionCallback {
	/**
	 * Runs the action.
	 * 
	 * @throws ActionException
	 */
	public abstract void run2() throws ActionException;
}
