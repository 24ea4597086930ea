package com.htc.mirrorlinkserver.vncserver.utility;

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
}
