/*
 * Maps ten multimedia key codes to Android media key codes and tracks, per client ID, which of
 * those keys each client has enabled. build advertises the server's keys as a bitmap with bit
 * ordinal() set for each key that has a nonzero Android code. parse reads a client's bitmap with
 * the same layout into each constant's map. The maps and mapping flags live on enum constants, so
 * their state is shared across the whole process.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentHashMap;

public enum MultimediaKey {
	Multimedia_Play(805307392, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
	/**
	 * Play and Pause both produce KEYCODE_MEDIA_PLAY_PAUSE.
	 */
	Multimedia_Pause(805307393, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
	Multimedia_Stop(805307394, KeyEvent.KEYCODE_MEDIA_STOP),
	Multimedia_Forward(805307395, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
	Multimedia_Rewind(805307396, KeyEvent.KEYCODE_MEDIA_REWIND),
	Multimedia_Next(805307397, KeyEvent.KEYCODE_MEDIA_NEXT),
	Multimedia_Previous(805307398, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
	Multimedia_Mute(805307399, 0),
	Multimedia_Unmute(805307400, 0),
	Multimedia_Photo(805307401, KeyEvent.KEYCODE_CAMERA);
	
	private int mKeyValue;
	private int mAndroidKeyValue;
	private ConcurrentHashMap<Long, Boolean> mIsClientKeyEnabled;
	private boolean mIsMappingDisabled;
	
	private MultimediaKey(int KeyValue, int AndroidKeyValue){
	
		this.mKeyValue = KeyValue;
		this.mAndroidKeyValue = AndroidKeyValue;
		mIsClientKeyEnabled = new ConcurrentHashMap<Long, Boolean>();
		this.mIsMappingDisabled = false;
	}

	public static int build(){
		int retInt = 0;
		for(MultimediaKey muKey : MultimediaKey.values()){
			if(muKey.mAndroidKeyValue != 0){
				// Mute and Unmute have Android code 0, so the result sets bits 0 to 6 and bit 9,
				// giving 639.
				retInt |= (1 << muKey.ordinal());
			}
		}
		return retInt;
	}
	
	public static MultimediaKey doesExist(int KeyValue){
		for(MultimediaKey muKey : MultimediaKey.values()){
			if(muKey.mKeyValue == KeyValue){
				return muKey;
			}
		}
		return null;
	}
	
	/* Method to check if Key is supported*/
	public static boolean isKeySupported(Integer KeyValue){
		for(MultimediaKey mKey : MultimediaKey.values()){
			if(KeyValue == mKey.mKeyValue){
				return (mKey.mAndroidKeyValue != 0) ? true : false;
			}
		}
		return false;
	}
	
	/* Method to check if Key Mapping Disabled*/
	public static boolean isMappingDisabled(Integer KeyValue){
		boolean retValue = false;
		for(MultimediaKey mKey : MultimediaKey.values()){
			if(KeyValue == mKey.mKeyValue){
				retValue = mKey.mIsMappingDisabled == true ? true : false;
				break;
			}
		}
		Log.i("[MirrorLinkServer]","MultimediaKey isMappingDisabled : "+retValue);
		return retValue;
	}
	
	public static synchronized void parse(long ClientID, int KeyValueBitMap){
		for(MultimediaKey muKey : MultimediaKey.values()){
			if(((KeyValueBitMap >> muKey.ordinal()) & 1) == 1){
				muKey.mIsClientKeyEnabled.put(ClientID, true);
			}
			else{
				muKey.mIsClientKeyEnabled.put(ClientID, false);
			}
		}
	}
	
	public int getAndroidKeyValue() {
		return mAndroidKeyValue;
	}
	
	public int getKeyValue(){
		return mKeyValue;
	}
	
	/**
	 * parse must already have run for this ClientID; otherwise get returns null and unboxing it
	 * throws NullPointerException.
	 */
	public boolean isClientKeyEnabled(Long ClientID){
		return mIsClientKeyEnabled.get(ClientID);
	}
	
	public boolean isMappingDisabled() {
		return mIsMappingDisabled;
	}
	
	public synchronized void setClientKey(long ClientID, boolean Enabled){
		// replace only changes an existing entry, so a client that parse has not seen gets no
		// entry here.
		mIsClientKeyEnabled.replace(ClientID, Enabled);
	}
	
	public void setMappingDisabled(boolean mIsMappingDisabled) {
		this.mIsMappingDisabled = mIsMappingDisabled;
	}
	
}
