/*
 * Translates knob key codes received as integers into Android KeyEvent key codes. The 64 constants
 * form four consecutive blocks of 16, one per knob, and each block lists eight shift directions,
 * push, pull and six rotations in the same order. Every static lookup scans values() linearly and
 * stops at the first constant whose code matches. An Android code of 0 marks a key with no
 * mapping, and each constant also carries a mutable mapping-disabled flag that is shared by the
 * whole process because it sits on an enum constant.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.view.KeyEvent;

public enum KnobKey {
	/**
	 * Codes rise by one per constant, so an action's place in a block gives its offset from the
	 * block's first code; the first knob's block ends at the Z rotation, 15 codes later.
	 */
	Knob_2D_0_shift_right(805306368, KeyEvent.KEYCODE_DPAD_RIGHT),
	Knob_2D_0_shift_left(805306369, KeyEvent.KEYCODE_DPAD_LEFT),
	Knob_2D_0_shift_up(805306370, KeyEvent.KEYCODE_DPAD_UP),
	Knob_2D_0_shift_up_right(805306371, KeyEvent.KEYCODE_BUTTON_1),
	Knob_2D_0_shift_up_left(805306372, KeyEvent.KEYCODE_BUTTON_2),
	Knob_2D_0_shift_down(805306373, KeyEvent.KEYCODE_DPAD_DOWN),
	Knob_2D_0_shift_down_right(805306374, KeyEvent.KEYCODE_BUTTON_3),
	Knob_2D_0_shift_down_left(805306375, KeyEvent.KEYCODE_BUTTON_4),
	Knob_2D_0_shift_push(805306376, KeyEvent.KEYCODE_DPAD_CENTER),		// Centre of the knob   
	/**
	 * Pull has Android code 0, so isKeySupported reports it as unsupported on every knob.
	 */
	Knob_2D_0_shift_pull(805306377, 0),
	Knob_2D_0_rotate_x(805306378, KeyEvent.KEYCODE_BUTTON_L1),
	Knob_2D_0_rotate_X(805306379, KeyEvent.KEYCODE_BUTTON_R1),
	Knob_2D_0_rotate_y(805306380, KeyEvent.KEYCODE_BUTTON_L2),
	Knob_2D_0_rotate_Y(805306381, KeyEvent.KEYCODE_BUTTON_R2),
	Knob_2D_0_rotate_z(805306382, KeyEvent.KEYCODE_TAB),
	/**
	 * Both Z rotation directions yield KEYCODE_TAB, so the Android code alone cannot tell them
	 * apart.
	 */
	Knob_2D_0_rotate_Z(805306383, KeyEvent.KEYCODE_TAB),
	
	/**
	 * The second knob repeats the first knob's Android mapping with codes 16 higher, and the third
	 * and fourth knobs follow at 32 and 48 higher.
	 */
	Knob_2D_1_shift_right(805306384, KeyEvent.KEYCODE_DPAD_RIGHT),
	Knob_2D_1_shift_left(805306385, KeyEvent.KEYCODE_DPAD_LEFT),
	Knob_2D_1_shift_up(805306386, KeyEvent.KEYCODE_DPAD_UP),
	Knob_2D_1_shift_up_right(805306387, KeyEvent.KEYCODE_BUTTON_1),
	Knob_2D_1_shift_up_left(805306388, KeyEvent.KEYCODE_BUTTON_2),
	Knob_2D_1_shift_down(805306389, KeyEvent.KEYCODE_DPAD_DOWN),
	Knob_2D_1_shift_down_right(805306390, KeyEvent.KEYCODE_BUTTON_3),
	Knob_2D_1_shift_down_left(805306391, KeyEvent.KEYCODE_BUTTON_4),
	Knob_2D_1_shift_push(805306392, KeyEvent.KEYCODE_DPAD_CENTER),		// Centre of the knob   
	Knob_2D_1_shift_pull(805306393, 0),
	Knob_2D_1_rotate_x(805306394, KeyEvent.KEYCODE_BUTTON_L1),
	Knob_2D_1_rotate_X(805306395, KeyEvent.KEYCODE_BUTTON_R1),
	Knob_2D_1_rotate_y(805306396, KeyEvent.KEYCODE_BUTTON_L2),
	Knob_2D_1_rotate_Y(805306397, KeyEvent.KEYCODE_BUTTON_R2),
	Knob_2D_1_rotate_z(805306398, KeyEvent.KEYCODE_TAB),
	Knob_2D_1_rotate_Z(805306399, KeyEvent.KEYCODE_TAB),
	
	Knob_2D_2_shift_right(805306400, KeyEvent.KEYCODE_DPAD_RIGHT),
	Knob_2D_2_shift_left(805306401, KeyEvent.KEYCODE_DPAD_LEFT),
	Knob_2D_2_shift_up(805306402, KeyEvent.KEYCODE_DPAD_UP),
	Knob_2D_2_shift_up_right(805306403, KeyEvent.KEYCODE_BUTTON_1),
	Knob_2D_2_shift_up_left(805306404, KeyEvent.KEYCODE_BUTTON_2),
	Knob_2D_2_shift_down(805306405, KeyEvent.KEYCODE_DPAD_DOWN),
	Knob_2D_2_shift_down_right(805306406, KeyEvent.KEYCODE_BUTTON_3),
	Knob_2D_2_shift_down_left(805306407, KeyEvent.KEYCODE_BUTTON_4),
	Knob_2D_2_shift_push(805306408, KeyEvent.KEYCODE_DPAD_CENTER),		// Centre of the knob   
	Knob_2D_2_shift_pull(805306409, 0),
	Knob_2D_2_rotate_x(805306410, KeyEvent.KEYCODE_BUTTON_L1),
	Knob_2D_2_rotate_X(805306411, KeyEvent.KEYCODE_BUTTON_R1),
	Knob_2D_2_rotate_y(805306412, KeyEvent.KEYCODE_BUTTON_L2),
	Knob_2D_2_rotate_Y(805306413, KeyEvent.KEYCODE_BUTTON_R2),
	Knob_2D_2_rotate_z(805306414, KeyEvent.KEYCODE_TAB),
	Knob_2D_2_rotate_Z(805306415, KeyEvent.KEYCODE_TAB),

	Knob_2D_3_shift_right(805306416, KeyEvent.KEYCODE_DPAD_RIGHT),
	Knob_2D_3_shift_left(805306417, KeyEvent.KEYCODE_DPAD_LEFT),
	Knob_2D_3_shift_up(805306418, KeyEvent.KEYCODE_DPAD_UP),
	Knob_2D_3_shift_up_right(805306419, KeyEvent.KEYCODE_BUTTON_1),
	Knob_2D_3_shift_up_left(805306420, KeyEvent.KEYCODE_BUTTON_2),
	Knob_2D_3_shift_down(805306421, KeyEvent.KEYCODE_DPAD_DOWN),
	Knob_2D_3_shift_down_right(805306422, KeyEvent.KEYCODE_BUTTON_3),
	Knob_2D_3_shift_down_left(805306423, KeyEvent.KEYCODE_BUTTON_4),
	Knob_2D_3_shift_push(805306424, KeyEvent.KEYCODE_DPAD_CENTER),		// Centre of the knob   
	Knob_2D_3_shift_pull(805306425, 0),
	Knob_2D_3_rotate_x(805306426, KeyEvent.KEYCODE_BUTTON_L1),
	Knob_2D_3_rotate_X(805306427, KeyEvent.KEYCODE_BUTTON_R1),
	Knob_2D_3_rotate_y(805306428, KeyEvent.KEYCODE_BUTTON_L2),
	Knob_2D_3_rotate_Y(805306429, KeyEvent.KEYCODE_BUTTON_R2),
	Knob_2D_3_rotate_z(805306430, KeyEvent.KEYCODE_TAB),
	Knob_2D_3_rotate_Z(805306431, KeyEvent.KEYCODE_TAB);
	
	private int mKeyValue;
	private int mAndroidKeyValue;
	private boolean mIsMappingDisabled;

	private KnobKey(int KeyValue, int AndroidKeyValue) {
		this.mKeyValue = KeyValue;
		this.mAndroidKeyValue = AndroidKeyValue;
		this.mIsMappingDisabled = false;
	}
	
	/**
	 * Returns null when the code falls outside all four knob blocks, so callers must check for
	 * null before reading the Android code.
	 */
	public static KnobKey doesExist(int KeyValue){
		for(KnobKey knobKey : KnobKey.values()){
			if(knobKey.mKeyValue == KeyValue){
				return knobKey;
			}
		}
		return null;
	}
	
	/* Method to check if Key is supported*/
	public static boolean isKeySupported(Integer KeyValue){
		// KeyValue is unboxed for the comparison, so passing null throws NullPointerException
		// rather than returning false.
		for(KnobKey knobKey : KnobKey.values()){
			if(KeyValue == knobKey.mKeyValue){
				// A known code whose Android code is 0, such as any shift_pull, gives false, and
				// so does a code that matches no constant.
				return (knobKey.mAndroidKeyValue != 0) ? true : false;
			}
		}
		return false;
	}
	
	/* Method to check if Key Mapping Disabled*/
	public static boolean isMappingDisabled(Integer KeyValue){
		for(KnobKey knobKey : KnobKey.values()){
			if(KeyValue == knobKey.mKeyValue){
				// An unknown code gives false, the same answer as a known key whose mapping is
				// still enabled.
				return knobKey.mIsMappingDisabled == true ? true : false;
			}
		}
		return false;
	}
	
	public int getAndroidKeyValue() {
		return mAndroidKeyValue;
	}
	
	public int getKeyValue() {
		return mKeyValue;
	}
	
	public boolean isMappingDisabled() {
		return mIsMappingDisabled;
	}
	
	/**
	 * The flag lives on the shared enum constant, so setting it changes every later lookup of this
	 * key for all callers.
	 */
	public void setMappingDisabled(boolean IsMappingDisabled){
		this.mIsMappingDisabled = IsMappingDisabled;
	}
}
