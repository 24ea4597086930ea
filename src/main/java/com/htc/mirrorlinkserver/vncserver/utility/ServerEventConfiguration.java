/*
 * Holds the input capabilities the VNC server announces and encodes them as the server event
 * configuration MirrorLink message. Setters store language codes, key and pointer flags and counts
 * in fields inherited from EventConfiguration. toByteArray packs these into two 32-bit feature
 * words and writes a big-endian message made of a four-byte header, four two-byte codes and five
 * 32-bit words, three of which come from KnobKeyEvent, DeviceKey and MultimediaKey.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServerEventConfiguration extends EventConfiguration {

	public ServerEventConfiguration() {
		super();
		// Four 2-byte codes plus five 4-byte words make the 28-byte payload; it is set after
		// super() so the length field matches what toByteArray writes.
		mPayloadLength = 28;
	}

	/**
	 * 
	 * @return the maximum number of touch actions which can simultaneously
	 *         happen
	 */
	public byte getSimultaneousTouchEvent() {
		return mSimultaneousTouchEvent;
	}

	public void setEventMappingSupport(boolean isEventMappingSupportedBl) {
		this.mIsEventMappingSupported = isEventMappingSupportedBl;
	}

	public void setFunctionKeys(byte functionKeys) {
		this.mFunctionKeys = functionKeys;
	}

	public void setITUKeySupport(boolean isITUsupportedbl) {
		this.mIsITUKeySupported = isITUsupportedbl;
	}

	public void setKeyEventListingSupport(boolean isKeyEventListingSupportedBl) {
		this.mIsKeyEventListingSupported = isKeyEventListingSupportedBl;
	}

	/**
	 * Only the first two bytes of this and the other three code arrays are written; a shorter
	 * array makes toByteArray throw IndexOutOfBoundsException and a null one NullPointerException.
	 */
	public void setKeyboardCountryCode(byte[] keyboardCountryCode) {
		this.mKeyboardCountryCode = keyboardCountryCode;
	}

	public void setKeyboardLanguageCode(byte[] keyboardLanguageCode) {
		this.mKeyboardLanguageCode = keyboardLanguageCode;
	}

	public void setPointerEventButtonMask(byte pointerEventButtonMask) {
		this.mPointerEventButtonMask = pointerEventButtonMask;
	}

	public void setPointerEventSupport(boolean isPointerEventSupportedBl) {
		this.mIsPointerEventSupported = isPointerEventSupportedBl;
	}

	public void setSimultaneousTouchEvent(byte simultaneousTouchEvent) {
		this.mSimultaneousTouchEvent = simultaneousTouchEvent;
	}

	public void setTouchEventPressureMask(byte touchEventPressureTypeMask) {
		this.mTouchEventPressureMask = touchEventPressureTypeMask;
	}

	public void setTouchEventSupport(boolean isTouchEventSupportedBl) {
		this.mIsTouchEventSupported = isTouchEventSupportedBl;
	}

	public void setUiLangCode(byte[] uiLangCode) {
		this.mUiLangCode = uiLangCode;
	}

	public void setUiLangCountryCode(byte[] uiLangCountryCode) {
		this.mUiLangCountryCode = uiLangCountryCode;
	}

	public void setVirtualKeyBoardSupport(boolean isVirtualKeyBoardSupported) {
		this.mIsVirtualKeyBoardSupported = isVirtualKeyBoardSupported;
	}

	@Override
	public byte[] toByteArray() throws MlsException, IOException {
		byte[] phoneRequestMessage = new byte[mPayloadLength + 4];
		ByteArrayOutputStream byteOutPutStream = new ByteArrayOutputStream();

		DataOutputStream tempDataOutputStream = new DataOutputStream(
				byteOutPutStream);

		// Key feature bits are 0x01 ITU keys, 0x02 virtual keyboard, 0x04 key event listing and
		// 0x08 event mapping, with the function key count shifted into the second byte; ITU keys,
		// event mapping and 4 function keys give 0x409.
		int keyEventSupportFeatureSet = 0;
		int pointerEventSupportFeatureSet = 0;
		int varInteger = 0;

		varInteger |= (mIsITUKeySupported ? 0x01 : 0);
		varInteger |= (mIsVirtualKeyBoardSupported ? 0x02 : 0);
		varInteger |= (mIsKeyEventListingSupported ? 0x04 : 0);

		keyEventSupportFeatureSet |= varInteger;
		varInteger = 0;

		varInteger |= (mIsEventMappingSupported ? 0x08 : 0);
		varInteger |= mFunctionKeys << 8;

		keyEventSupportFeatureSet |= varInteger;

		// Bit 0 is pointer events and bit 1 touch events, the button mask fills bits 8 to 15
		// (masked with 0xFF so a negative byte does not spread into higher bits), the touch count
		// starts at bit 16 and the pressure mask at bit 24; pointer and touch support, mask 0x01
		// and 10 touches give 0x000A0103.
		pointerEventSupportFeatureSet |= (mIsPointerEventSupported ? 0x1 : 0);
		pointerEventSupportFeatureSet |= (mIsTouchEventSupported ? 0x02 : 0);
		pointerEventSupportFeatureSet |= ((mPointerEventButtonMask & 0xFF) << 8);
		pointerEventSupportFeatureSet |= (mSimultaneousTouchEvent << 16);
		pointerEventSupportFeatureSet |= (mTouchEventPressureMask << 24);

		tempDataOutputStream.writeByte(VncConstants.MIRRORLINK_MSG_TYPE);
		tempDataOutputStream.writeByte(VncConstants.SERVER_EVENT_CONFIGURATION);
		tempDataOutputStream.writeShort(mPayloadLength);

		tempDataOutputStream.write(mKeyboardLanguageCode, 0, 2);
		tempDataOutputStream.write(mKeyboardCountryCode, 0, 2);
		tempDataOutputStream.write(mUiLangCode, 0, 2);
		tempDataOutputStream.write(mUiLangCountryCode, 0, 2);

		tempDataOutputStream.writeInt(KnobKeyEvent.build());
		tempDataOutputStream.writeInt(DeviceKey.build());
		tempDataOutputStream.writeInt(MultimediaKey.build());
		tempDataOutputStream.writeInt(keyEventSupportFeatureSet);
		tempDataOutputStream.writeInt(pointerEventSupportFeatureSet);

		// The result is 32 bytes, the 4 header bytes plus the 28-byte payload.
		phoneRequestMessage = byteOutPutStream.toByteArray();
		tempDataOutputStream.close();

		return phoneRequestMessage;
	}
}
