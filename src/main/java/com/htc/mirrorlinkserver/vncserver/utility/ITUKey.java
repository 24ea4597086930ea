/*
 * Maps the twelve ITU keypad values, 0x30000100 to 0x3000010B, onto the Android keys 0 to 9, star
 * and pound.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.view.KeyEvent;

public enum ITUKey {
	ITU_Key_0(0x30000100, KeyEvent.KEYCODE_0), ITU_Key_1(0x30000101,
			KeyEvent.KEYCODE_1), ITU_Key_2(0x30000102, KeyEvent.KEYCODE_2), ITU_Key_3(
			0x30000103, KeyEvent.KEYCODE_3), ITU_Key_4(0x30000104,
			KeyEvent.KEYCODE_4), ITU_Key_5(0x30000105, KeyEvent.KEYCODE_5), ITU_Key_6(
			0x30000106, KeyEvent.KEYCODE_6), ITU_Key_7(0x30000107,
			KeyEvent.KEYCODE_7), ITU_Key_8(0x30000108, KeyEvent.KEYCODE_8), ITU_Key_9(
			0x30000109, KeyEvent.KEYCODE_9), ITU_Key_Asterix(0x3000010A,
			KeyEvent.KEYCODE_STAR), ITU_Key_Pound(0x3000010B,
			KeyEvent.KEYCODE_POUND);

	private int mKeyValue;
	private int mAndroidKeyValue;

	ITUKey(int keyValue, int androidKeyValue) {
		mKeyValue = keyValue;
		mAndroidKeyValue = androidKeyValue;
	}

	/**
	 * Returns the constant whose value matches, or null if none does.
	 */
	public static ITUKey doesExist(int keyValue) {
		ITUKey[] l_arrayofKeys = ITUKey.values();
		for (ITUKey l_key : l_arrayofKeys) {
			if (l_key.mKeyValue == keyValue) {
				return l_key;
			}
		}
		return null;
	}

	/**
	 * Stops at the first match and returns true only if its Android key code is nonzero. A null
	 * Integer throws NullPointerException when it is unboxed.
	 */
	public static boolean isKeySupported(Integer keyValue) {
		boolean flag = false;
		for (ITUKey key : ITUKey.values()) {
			if (keyValue == key.mKeyValue) {
				if (key.mAndroidKeyValue != 0) {
					flag = true;
				}
				break;
			}
		}
		return flag;
	}

	public int getAndroidKeyValue() {
		return mAndroidKeyValue;
	}

}
