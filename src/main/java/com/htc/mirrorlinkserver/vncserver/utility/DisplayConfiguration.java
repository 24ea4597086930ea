package com.htc.mirrorlinkserver.vncserver.utility;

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
}
