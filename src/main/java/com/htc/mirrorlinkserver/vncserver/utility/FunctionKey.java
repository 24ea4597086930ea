/*
 * Maps twelve function key values, 0x30000300 to 0x3000030B, onto the Android keys F1 to F12, with
 * lookups by the received value.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.view.KeyEvent;

public enum FunctionKey {

	Function_Key_0(0x30000300, KeyEvent.KEYCODE_F1), Function_key_1(0x30000301,
			KeyEvent.KEYCODE_F2), Function_key_2(0x30000302, KeyEvent.KEYCODE_F3), Function_key_3(
			0x30000303, KeyEvent.KEYCODE_F4), Function_key_4(0x30000304,
			KeyEvent.KEYCODE_F5), Function_key_5(0x30000305,
			KeyEvent.KEYCODE_F6), Function_key_6(0x30000306,
			KeyEvent.KEYCODE_F7), Function_key_7(0x30000307,
			KeyEvent.KEYCODE_F8), Function_key_8(0x30000308,
			KeyEvent.KEYCODE_F9), Function_key_9(0x30000309,
			KeyEvent.KEYCODE_F10), Function_key_10(0x3000030A,
			KeyEvent.KEYCODE_F11), Function_key_11(0x3000030B,
			KeyEvent.KEYCODE_F12);

	private int mKeyValue;
	private int mAndroidKeyValue;

	private FunctionKey(int keyValue, int androidKeyValue) {
		mKeyValue = keyValue;
		mAndroidKeyValue = androidKeyValue;
	}

	/**
	 * A linear search over all constants that returns null when no constant has this value.
	 */
	public static FunctionKey doesExist(int keyValue) {
		FunctionKey[] l_arrayofKeys = FunctionKey.values();
		for (FunctionKey l_key : l_arrayofKeys) {
			if (l_key.mKeyValue == keyValue) {
				return l_key;
			}
		}
		return null;
	}

	/**
	 * True only when a constant matches and its Android key code is not 0. The Integer is unboxed
	 * for the comparison, so a null argument throws NullPointerException.
	 */
	public static boolean isKeySupported(Integer keyValue) {
		boolean flag = false;
		for (FunctionKey key : FunctionKey.values()) {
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
