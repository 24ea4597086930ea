package com.htc.mirrorlinkserver;

import android.os.RemoteException;

import com.htc.mirrorlinkserver.model.Application;

/**
 * API for MirrorLinkService.
 */
public interface MirrorLinkApi {
	/** Get the version of the API. */
	String getVersion();

    /**  Register the given package name to MirrorLink service. */
	void registerPackage(String packageName)
			throws RemoteException;

    /**
     * Get status of MirrorLink session.
	 * @return the status in int value
     */
	int getStatus();

    /**  Return a session's instance for the given application.
     *
	 * @param packageName the binded RUI/CUI package name of the application
     * @return the <i> Application </i> instance for this packagename.
     */
	Application getSessionByName(String packageName);

    /** Return a session's instance for the given application.
     *
	 * @param sessionId the session Id of the applcation
     * @return the <i> Application </i> instance for this session Id.
     */
	Application getSessionById(int sessionId);

    /** Return the package name of the binded RUIs/CUIs at the given index.
     *
     * @param index the index of the binded RUI/CUI package.
     * @return the package name of binded RUI/CUI at the given index.
     */
	String getPackageNameAt(int index);

    /** Get used port list of protocols for the given package.
     * @return port list
     */
	int[] getPorts(String packageName);

    /**
     * Release API.
     */
    void release();
}
