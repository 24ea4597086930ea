/*
 * Parses a 28-byte client event configuration message made of four two-byte language and country
 * codes, three key-set masks, a keyboard feature word and a pointer feature word. The key-set
 * masks are also passed to the knob, device and multimedia key enums together with the current
 * thread's id, so the per-key enabled flags there are recorded for the thread doing the parsing.
 * Parsing rejects a client that offers neither pointer events nor any knob key.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * <b>Client Event Configuration Message </b>
 *
 *
 */
public class ClientEventConfiguration extends EventConfiguration {
	private final static String TAG = "[MirroLinkServer] ClientEventConfiguration";
	// Device flags

	private int mKnobKeySet;

	private int mDeviceKeySet;

	private int mMultimediaKeySet;

	public ClientEventConfiguration() {

		// Assign Default PayloadLength
		mPayloadLength = 28;

		// initialize defaults
		mKnobKeySet = 0;
		mDeviceKeySet = 0;
		mMultimediaKeySet = 0;
	}

	public int getDeviceKeySet() {
		return mDeviceKeySet;
	}

	public byte getFunctionKeys() {
		return mFunctionKeys;
	}

	public int getKnobKeySet() {
		return mKnobKeySet;
	}

	public int getMultimediaKeySet() {
		return mMultimediaKeySet;
	}

	public byte getSimultaneousTouchEvent() {
		return mSimultaneousTouchEvent;
	}

	public boolean isEventMappingSupported() {
		return mIsEventMappingSupported;
	}

	public boolean isITUKeySupport() {
		return mIsITUKeySupported;
	}

	public boolean isPointerEventSupported() {
		return mIsPointerEventSupported;
	}

	public boolean isTouchEventSupported() {
		return mIsTouchEventSupported;
	}

	@Override
	public void parseByteArray(byte[] b) throws MlsException, IOException {

		ByteArrayInputStream eis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(eis);

		mKeyboardLanguageCode = new byte[2];
		mKeyboardCountryCode = new byte[2];
		mUiLangCode = new byte[2];
		mUiLangCountryCode = new byte[2];

		dis.read(mKeyboardLanguageCode, 0, 2);
		dis.read(mKeyboardCountryCode, 0, 2);
		dis.read(mUiLangCode, 0, 2);
		dis.read(mUiLangCountryCode, 0, 2);

		mKnobKeySet = dis.readInt();
		mDeviceKeySet = dis.readInt();
		mMultimediaKeySet = dis.readInt();

		// The current thread id is the map key, so lookups such as DeviceKey.isClientKeyEnabled
		// find these values only under this thread's id.
		KnobKeyEvent.parse(Thread.currentThread().getId(),	mKnobKeySet);
		DeviceKey.parse(Thread.currentThread().getId(), mDeviceKeySet);
		MultimediaKey.parse(Thread.currentThread().getId(), mMultimediaKeySet);

		int keyBoardFeaturesFlag = dis.readInt();
		mIsITUKeySupported = ((keyBoardFeaturesFlag >> 0) & 0x01) == 1;
		mIsVirtualKeyBoardSupported = ((keyBoardFeaturesFlag >> 1) & 0x01) == 1;
		mIsKeyEventListingSupported = ((keyBoardFeaturesFlag >> 2) & 0x01) == 1;
		mIsEventMappingSupported = ((keyBoardFeaturesFlag >> 3) & 0x01) == 1;
		// The function key count and the later pointer masks keep only four bits each; keyboard
		// bits 0 to 3 are ITU keys, virtual keyboard, key event listing and event mapping.
		mFunctionKeys = (byte) ((keyBoardFeaturesFlag >> 8) & 0x0F);

		// Pointer word example: 0x00020103 gives pointer and touch support, button mask 1, two
		// simultaneous touches and pressure mask 0.
		int pointerFeaturesFlag = dis.readInt();
		mIsPointerEventSupported = ((pointerFeaturesFlag >> 0) & 0x01) == 1;
		mIsTouchEventSupported = ((pointerFeaturesFlag >> 1) & 0x01) == 1;
		mPointerEventButtonMask = (byte) ((pointerFeaturesFlag >> 8) & 0x0F);
		mSimultaneousTouchEvent = (byte) ((pointerFeaturesFlag >> 16) & 0x0F);
		mTouchEventPressureMask = (byte) ((pointerFeaturesFlag >> 24) & 0x0F);

		dis.close();

		// The check runs after every field and the enum flags have been updated, so a rejected
		// message still leaves them changed.
		if (mIsPointerEventSupported == false && mKnobKeySet == 0) {
			throw new MlsException(
					"Either Pointer Event or knob Event MUST be supported");
		}
	}
}
