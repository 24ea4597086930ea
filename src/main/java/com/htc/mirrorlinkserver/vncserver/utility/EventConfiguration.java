package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.IOException;

public class EventConfiguration {

	/**
	 * Fields are package-private and set directly. Arrays stay null and flags stay false or 0
	 * until assigned.
	 */
	short mPayloadLength;
	byte[] mKeyboardLanguageCode = null;
	byte[] mKeyboardCountryCode = null;
	byte[] mUiLangCode = null;
	byte[] mUiLangCountryCode = null;
	boolean mIsITUKeySupported = false;
	boolean mIsVirtualKeyBoardSupported = false;
	boolean mIsKeyEventListingSupported = false;
	boolean mIsEventMappingSupported = false;
	byte mFunctionKeys = 0;
	boolean mIsPointerEventSupported = false;
	boolean mIsTouchEventSupported = false;
	byte mPointerEventButtonMask = 0;
	byte mSimultaneousTouchEvent = 0;
	byte mTouchEventPressureMask = 0;

	/**
	 * The server only receives the client's configuration, so ClientEventConfiguration overrides
	 * this; any other side refuses it.
	 */
	public void parseByteArray(byte[] b) throws MlsException, IOException {
		throw new MlsException(getClass().getSimpleName() + " is not received from the client");
	}

	/**
	 * The server only sends its own configuration, so ServerEventConfiguration overrides this;
	 * any other side refuses it.
	 */
	public byte[] toByteArray() throws MlsException, IOException {
		throw new MlsException(getClass().getSimpleName() + " is not sent to the client");
	}
}
