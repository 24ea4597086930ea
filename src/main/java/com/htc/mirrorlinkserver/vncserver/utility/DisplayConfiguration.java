package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.IOException;

/*
 * This class is used for storing Display Configuration Details
 */
class DisplayConfiguration {
	/**
	 * Fields are package-private and written directly. Versions start at 0 and every support flag
	 * starts false.
	 */
	int mMLMajorVersion = 0;
	int mMLMinorVersion = 0;
	boolean mOrientationSupport = false;
	boolean mRotationSupport = false;
	boolean mUpscalingSupport = false;
	boolean mDownScalingSupport = false;
	boolean mEmptyFrameBufferSupport = false;
	boolean mFBAlternativeTextSupport = false;

	public DisplayConfiguration() {
	}

	/**
	 * The server only receives the client's configuration, so ClientDisplayConfiguration
	 * overrides this; any other side refuses it.
	 */
	public void parseByteArray(byte[] b) throws MlsException, IOException {
		throw new MlsException(getClass().getSimpleName() + " is not received from the client");
	}

	/**
	 * The server only sends its own configuration, so ServerDisplayConfiguration overrides this;
	 * any other side refuses it.
	 */
	public byte[] toByteArray() throws MlsException, IOException {
		throw new MlsException(getClass().getSimpleName() + " is not sent to the client");
	}
}
