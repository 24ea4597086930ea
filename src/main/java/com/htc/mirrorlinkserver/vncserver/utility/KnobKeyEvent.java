/*
 * Keeps, for each of eight knob events, which of four knobs the server supports and which knobs
 * each client reports, and packs or unpacks both as a 32-bit bitmap. Bit index + 8*i stands for
 * the event at position index on knob i, so each byte covers one knob, and the length check keeps
 * that layout within 8 events per byte.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

import java.util.concurrent.ConcurrentHashMap;

public enum KnobKeyEvent {
	ShiftAlongAxisX,
	ShiftAlongAxisY,
	ShiftAlongAxisXY,
	PushAlongAxisZ,
	PullAlongAxisZ,
	RotateAlongAxisX,
	RoatateAlongAxisY,
	RoatateAlongAxisZ;
	
	private Boolean[] mServerSideEnabledList;
	private ConcurrentHashMap<Long, Boolean[]> mClientSideEnabledList;
	
	private KnobKeyEvent(){
		mServerSideEnabledList = new Boolean[4];
		mServerSideEnabledList[0] = true;	/* Consider only First Knob*/
		mServerSideEnabledList[1] = false;
		mServerSideEnabledList[2] = false;
		mServerSideEnabledList[3] = false;
		
		mClientSideEnabledList = new ConcurrentHashMap<Long, Boolean[]>();
	}
	
	public static synchronized int build() throws MlsException{
		int retValue = 0; 
		int index = 0;
		if(KnobKeyEvent.values().length > 8){
			throw new MlsException("Knob Key Values are more than 8");
		}
		else{
			for(KnobKeyEvent knobKeyEvent : KnobKeyEvent.values()){
				Boolean[] val = knobKeyEvent.mServerSideEnabledList;
				for(int i = 0; i < 4; i++){
					if(val[i]){
						switch(knobKeyEvent){
								// With only knob 0 enabled, the events at positions 0, 1, 3 and 7
								// set bits 0, 1, 3 and 7, so build returns 139.
								case ShiftAlongAxisX: case ShiftAlongAxisY: case PushAlongAxisZ: case RoatateAlongAxisZ:
								/* Consider supporting only these knob key events*/
								retValue |= (1 << (index + (8 * i)));
								break;
								default:
								break;
						}
					}
				}
				index++;
			}
			return retValue;
		}
	}
	
	public static synchronized void parse(long ClientID, int KeyValureBitMap) throws MlsException{
		
		if(KnobKeyEvent.values().length > 8){
			throw new MlsException("KnobKeyEvent compatibility Issues");
		}
		else{
			int index = 0;
			for(KnobKeyEvent knobKeyEvent : KnobKeyEvent.values()){
				// A new array is built for each event on every call and replaces any earlier entry
				// for the same ClientID, holding true where that client's bit is set.
				Boolean[] val = new Boolean[4];
				for(int i = 0; i < 4; i++){
					if(((KeyValureBitMap >> (index + (8 * i))) & 1) == 1){
						val[i] = true;
					}
					else{
						val[i] = false;
					}
				}
				knobKeyEvent.mClientSideEnabledList.put(ClientID, val);
				index++;
			}
		}
	}
	
	/**
	 * Returns null for a ClientID that parse has not yet seen.
	 */
	public Boolean[] getClientSideEnabledList(long ClientID){
		return mClientSideEnabledList.get(ClientID);
	}
	
	public Boolean[] getServerSideEnabledList(){
		return mServerSideEnabledList;
	}
	
}
