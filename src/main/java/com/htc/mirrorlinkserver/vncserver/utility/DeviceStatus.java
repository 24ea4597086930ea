/*
 * Converts a set of device status values to and from one packed 32-bit big-endian word. parse
 * unpacks a received byte array into the fields, and the setters can change them. toByteArray then
 * writes a four-byte header followed by the packed word. Both methods use the same bit positions,
 * so a word packed by one is read back unchanged by the other.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DeviceStatus {

	private static final String TAG = "[MirrorLinkServer] DeviceStatus";

	/**
	 * Each field is one bit field of the packed word, two bits wide except mRotation, which is
	 * three. The setters accept any byte, but toByteArray keeps only the low bits of each.
	 */
	private byte mDeviceLock;
	private byte mDriverDistraction;
	private byte mKeyLock;
	private byte mMicInput;
	private byte mNightmode;
	private byte mOrientation;
	private byte mRotation;
	private byte mScreenSaver;
	private byte mVoiceInput;

	public DeviceStatus() {
		initializeVariables();
	}

	private void initializeVariables() {
		mKeyLock = 0;
		mDeviceLock = 0;
		mScreenSaver = 0;
		mNightmode = 0;
		mVoiceInput = 0;
		mMicInput = 0;
		mDriverDistraction = 0;
		mRotation = 0;
		mOrientation = 0;
	}

	public byte getDeviceLock() {
		return mDeviceLock;
	}

	public byte getDriverDistraction() {
		return mDriverDistraction;
	}

	public byte getKeyLock() {
		return mKeyLock;
	}

	public byte getMicInput() {
		return mMicInput;
	}

	public byte getNightmode() {
		return mNightmode;
	}

	public byte getOrientation() {
		return mOrientation;
	}

	public byte getRotation() {
		return mRotation;
	}

	public byte getScreenSaver() {
		return mScreenSaver;
	}

	public byte getVoiceInput() {
		return mVoiceInput;
	}

	public void parse(byte[] data_p) throws IOException {
		// Every field is reset first, so nothing from an earlier parse survives. If the array
		// holds fewer than four bytes, readInt throws EOFException and the fields stay 0. Bytes
		// after the fourth are ignored.
		initializeVariables();

		ByteArrayInputStream l_byteArrayInputStream = new ByteArrayInputStream(
				data_p);
		DataInputStream dataInputStream = new DataInputStream(
				l_byteArrayInputStream);

		int local_data_32bit = dataInputStream.readInt();

		// Bits 0-1 are key lock, 2-3 device lock, 4-5 screen saver, 6-7 night mode, 8-9 voice
		// input and 10-11 mic input.
		this.mKeyLock = (byte) (local_data_32bit & 0x3);
		local_data_32bit = local_data_32bit >> 2;
		this.mDeviceLock = (byte) (local_data_32bit & 0x3);
		local_data_32bit = local_data_32bit >> 2;
		this.mScreenSaver = (byte) (local_data_32bit & 0x3);
		local_data_32bit = local_data_32bit >> 2;
		this.mNightmode = (byte) (local_data_32bit & 0x3);
		local_data_32bit = local_data_32bit >> 2;
		this.mVoiceInput = (byte) (local_data_32bit & 0x3);
		local_data_32bit = local_data_32bit >> 2;
		this.mMicInput = (byte) (local_data_32bit & 0x3);
		// The shift by 6 skips bits 12-15, so driver distraction comes from bits 16-17.
		local_data_32bit = local_data_32bit >> 6;
		this.mDriverDistraction = (byte) (local_data_32bit & 0x3);
		// After this shift, rotation is bits 24-26 and orientation is bits 27-28 of the original
		// word. The masks also drop the sign bits that >> copies in.
		local_data_32bit = local_data_32bit >> 8;
		this.mRotation = (byte) (local_data_32bit & 0x7);
		this.mOrientation = (byte) ((local_data_32bit >> 3) & 0x3);

		dataInputStream.close();
	}

	public void printDeviceStatus() {

		Log.i(TAG, "Key Lock : " + mKeyLock);
		Log.i(TAG, "Device Lock : " + mDeviceLock);
		Log.i(TAG, "Screen Saver : " + mScreenSaver);
		Log.i(TAG, "Night Mode : " + mNightmode);
		Log.i(TAG, "Voice input : " + mVoiceInput);
		Log.i(TAG, "Mic input : " + mMicInput);
		Log.i(TAG, "Driver Distra : " + mDriverDistraction);
		Log.i(TAG, "Rotation : " + mRotation);
		Log.i(TAG, "Orientation : " + mOrientation);
	}

	public void setDeviceLock(byte device_lock_p) {
		this.mDeviceLock = device_lock_p;
	}

	public void setDriverDistraction(byte driver_distraction_p) {
		this.mDriverDistraction = driver_distraction_p;
	}

	public void setKeyLock(byte key_lock_p) {
		this.mKeyLock = key_lock_p;
	}

	public void setMicInput(byte mic_input_p) {
		this.mMicInput = mic_input_p;
	}

	public void setNightmode(byte nightmode_p) {
		this.mNightmode = nightmode_p;
	}

	public void setOrientation(byte orientation_p) {
		this.mOrientation = orientation_p;
	}

	public void setRotation(byte rotation_p) {
		this.mRotation = rotation_p;
	}

	public void setScreenSaver(byte screen_saver_p) {
		this.mScreenSaver = screen_saver_p;
	}

	public void setVoiceInput(byte voice_input_p) {
		this.mVoiceInput = voice_input_p;
	}

	public byte[] toByteArray() throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(
				byteArrayOutputStream);
		dataOutputStream.writeByte(0x80);
		dataOutputStream.writeByte(11);
		// The short 4 equals the size of the int written below, so the result is always eight
		// bytes.
		dataOutputStream.writeShort(4);

		int l_data32Bit;
		l_data32Bit = 0;

		// Packs from the top field down, shifting left before each OR, so every field lands where
		// parse reads it. For example, key lock 1 and rotation 2 with all else 0 give 0x02000001.
		l_data32Bit = l_data32Bit | (byte) (this.mOrientation & 0x3);
		l_data32Bit = l_data32Bit << 3 | (byte) (this.mRotation & 0x7);
		l_data32Bit = l_data32Bit << 8
				| (byte) (this.mDriverDistraction & 0x3);
		l_data32Bit = l_data32Bit << 6 | (byte) (this.mMicInput & 0x3);
		l_data32Bit = l_data32Bit << 2 | (byte) (this.mVoiceInput & 0x3);
		l_data32Bit = l_data32Bit << 2 | (byte) (this.mNightmode & 0x3);
		l_data32Bit = l_data32Bit << 2 | (byte) (this.mScreenSaver & 0x3);
		l_data32Bit = l_data32Bit << 2 | (byte) (this.mDeviceLock & 0x3);
		l_data32Bit = l_data32Bit << 2 | (byte) (this.mKeyLock & 0x3);

		dataOutputStream.writeInt(l_data32Bit);

		byte[] response_bytes_lp = byteArrayOutputStream.toByteArray();
		dataOutputStream.close();

		return response_bytes_lp;

	}
}
