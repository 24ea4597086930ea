/*
 * Keeps the client names registered per short service id and per int key in two Hashtables, next
 * to lists of the ids and keys that were added, and converts between byte messages and Bundles.
 * removeServiceNames drops one client name from both tables. When a name list becomes empty, it
 * drops that key from its table and from the matching list. The tables are built in the
 * constructor and the lists on first add. clear() nulls all four, so afterwards name lookups
 * return null and name writes are ignored.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class CdbRegistryImpl extends CdbRegistry {

	private static final String logTag = "[MirrorLinkServer]" + CdbRegistryImpl.class.getSimpleName();
	/**
	 * Shadows the base class field; the overridden getter and setter read and write this one.
	 */
	private ServiceDescription currentService = null;
	
	private Hashtable<Short, List<String>> namesByServiceId = null;
	private Hashtable<Integer, List<String>> namesByKey = null;
	
	private List<Short> serviceIds = null;
	private List<Integer> intKeys = null;
	
	/**
	 * keys must be table's own key set. The list gets the key removed only when its name list
	 * empties: names ["a"] under id 3 with clientName "a" removes 3 from both table and list,
	 * while ["a","b"] only loses "a".
	 */
	private static <E> void removeNameFromTable(Hashtable<E, List<String>> table, Set<E> keys,
			List<E> serviceIds2, String clientName) {
		
		if(table != null) {
			
			// iterate over a copy, entries may be removed from the table below
			for(E key : new ArrayList<E>(keys)) {
				
				List<String> namesList = table.get(key);
				if(namesList != null && namesList.contains(clientName)) {
					
					namesList.remove(clientName);
					if(namesList.isEmpty() == true) {
						
						table.remove(key);
						if(serviceIds2.contains(key)) {
							serviceIds2.remove(key);
						}
					}
				}
			}
		}
	}
	
	public CdbRegistryImpl() {
		
		this.namesByServiceId = new Hashtable<Short, List<String>>();
		this.namesByKey = new Hashtable<Integer, List<String>>();
	}
	
	@Override
	public byte[] encodeBundle(Bundle bundleObj) {
		byte[] byteObj = null;
		if(bundleObj == null) {
			return byteObj;
		}
		
        // The Bundle keys are the lowercase hex text of the int keys written below, the same
        // strings decodeBundle stores under.
        byte[] byteArrayStatus = bundleObj.getByteArray("0x144a776f");
        long serviceKeyStatusFlag = bundleObj.getLong("0x59413fd1");
        // 22 fixed bytes: key 4, type 1, length 4, key 4, type 1, long 8. A 3-byte status array
        // gives a 25-byte result.
        ByteBuffer statBuff = ByteBuffer.allocate(byteArrayStatus.length + 22);
        
        statBuff.putInt(0x144A776F);
        statBuff.put((byte) 0x90);
        statBuff.putInt(byteArrayStatus.length);
        statBuff.put(byteArrayStatus);
        statBuff.putInt(0x59413FD1);
        statBuff.put((byte) 0x86);
        statBuff.putLong(serviceKeyStatusFlag);
        
        byteObj = statBuff.array();
        
        return byteObj;
		
	}
	
	@Override
	public Bundle decodeBundle(byte[] data) {
		
		Bundle result = null;
		// Null or empty input gives null. A key other than the two handled gives an empty Bundle.
		// A handled key with another type byte, a bad length, or too few bytes gives null; the
		// last case comes through the IOException from DataInputStream.
		if(data == null || data.length == 0) {
			return result;
		}
		result = new Bundle();
		
		try {
			
			DataInputStream rawObjDataInput = 
					new DataInputStream(new ByteArrayInputStream(data));
			
			int Key = rawObjDataInput.readInt();
			int dataFormat = rawObjDataInput.readUnsignedByte();
			
			if (Key == 0x6E72B167) {
				
				if (dataFormat == 0x85) {
					
					// Each decoded value sits in its own Bundle under "VALUE", stored in the
					// result under the key's hex text.
					Bundle tmp = new Bundle();
					tmp.putInt("VALUE", rawObjDataInput.readInt());
					
					result.putBundle("0x6e72b167", tmp);
				} else {
					return null;
				}
				
			} else if (Key == 0x144A776F) {
				
				if (dataFormat == 0x90) {
					
					int numberOfBytes = rawObjDataInput.readInt();
					// Rejects a negative length, or one larger than the bytes left, before
					// allocating the array.
					if (numberOfBytes < 0 || numberOfBytes > rawObjDataInput.available()) {
						return null;
					}
					byte[] serviceConfigurationStatus = new byte [numberOfBytes];
					rawObjDataInput.read(serviceConfigurationStatus);
					
					Bundle tmp = new Bundle();
					tmp.putByteArray("VALUE", serviceConfigurationStatus);
					
					result.putBundle("0x144a776f", tmp);
					
					Bundle tmpGT = new Bundle();
					// The timestamp member's key (0x59413FD1) and type (0x86) precede its value, as encodeBundle writes them
					rawObjDataInput.readInt();
					rawObjDataInput.readUnsignedByte();
					tmpGT.putLong("VALUE", rawObjDataInput.readLong());
					
					result.putBundle("0x59413fd1", tmpGT);
				} else {
					return null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return result;
	}
	
	@Override
	public ServiceDescription getCurrentService() {
		return currentService != null ? currentService : null;
	}

	@Override
	public void setCurrentService(ServiceDescription pcurrentService) {
		this.currentService = pcurrentService;
	}
	
	@Override
	public List<String> getNamesByKey(int key) {
		// Null after clear() or when no names were set for the key.
		return this.namesByKey != null ? this.namesByKey.get(key) : null;
	}
	
	@Override
	public void setNamesByKey(int key, List<String> serviceNames) {
		if(this.namesByKey != null) {
			this.namesByKey.put(key, serviceNames);
		}
	}
	
	@Override
	public void removeServiceNames(final String clientName) {
		
		//Hashtable<Short, List<String>> namesByServiceId
		if(namesByServiceId != null) {
			removeNameFromTable(this.namesByServiceId, this.namesByServiceId.keySet(), this.serviceIds, clientName);
		}
		
		//Hashtable<Integer, List<String>> namesByKey
		if(namesByKey != null) {
			removeNameFromTable(this.namesByKey, this.namesByKey.keySet(), this.intKeys, clientName);
		}
	}

	@Override
	public List<String> getServiceNames(short serviceId) {
		return this.namesByServiceId != null ? this.namesByServiceId.get(serviceId) : null;
	}

	@Override
	public void setServiceNames(short serviceId, List<String> serviceNames) {
		
		if(this.namesByServiceId != null) {
			this.namesByServiceId.put(serviceId, serviceNames);
		}
	}
	
	@Override
	public List<Short> getServiceIds() {
		
		return this.serviceIds;
	}

	@Override
	public void addServiceId(short serviceId) {
		
		if(this.serviceIds == null) {
			this.serviceIds = new ArrayList<Short>();
		}
		// Duplicates are kept; removeServiceId removes only the first occurrence.
		this.serviceIds.add(serviceId);
	}
	
	@Override
	public void removeServiceKey(short serviceId) {
		
		if(this.namesByServiceId != null) {
			this.namesByServiceId.remove(serviceId);
		}
	}

	@Override
	public void removeServiceId(short serviceId) {
		
		if(this.serviceIds != null) {
			// Boxing to Short selects List.remove(Object); a plain short would widen to int and
			// call remove(int index).
			this.serviceIds.remove(Short.valueOf(serviceId));
		}
	}

	@Override
	public List<Integer> getIntKeys() {
		return this.intKeys;
	}

	@Override
	public void addIntKey(int key) {
		
		if(this.intKeys == null) {
			this.intKeys = new ArrayList<Integer>();
		}
		this.intKeys.add(key);
	}

	@Override
	public void removeNamesByKey(int keyId) {
		
		if(this.namesByKey != null) {
			this.namesByKey.remove(keyId);
		}
	}

	@Override
	public void removeIntKey(int keyId) {
		
		if(this.intKeys != null) {
			// Boxed for the same reason: remove(int) would treat keyId as an index.
			this.intKeys.remove(Integer.valueOf(keyId));
		}
	}

	@Override
	public void clear() {
		
		// The tables are nulled rather than emptied, so later set calls are ignored and getters
		// return null. serviceIds and intKeys are recreated by their next add.
		this.currentService = null;
		
		if(this.namesByServiceId != null) {
			this.namesByServiceId.clear();
			this.namesByServiceId = null;
		}
		
		if(this.namesByKey != null) {
			this.namesByKey.clear();
			this.namesByKey = null;
		}
		
		if(this.serviceIds != null) {
			this.serviceIds.clear();
			this.serviceIds = null;
		}
		
		if(this.intKeys != null ) {
			this.intKeys.clear();
			this.intKeys = null;
		}
	}
}
