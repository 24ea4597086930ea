/*
 * Keeps two in-memory registries, short service ids and int keys each mapped to a list of package
 * names, beside lists of registered ids and keys and the current ServiceDescription. It also
 * converts a fixed record of seven named doubles to and from bytes. decodeBundle reads a tagged
 * stream (id, version, a count of key/type/double entries, an end byte, an optional tagged long)
 * into nested Bundles, while encodeBundle writes the seven entries in a fixed order with no
 * timestamp. clear nulls all four collections, and the tables are built only in the constructor,
 * so afterwards table reads return null and table writes are dropped, while the id and key lists
 * are rebuilt by the next add call.
 */
package com.htc.mirrorlinkserver.cdbserver;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ServiceCodec extends CdbRegistry
{
	private static final String LOG_TAG = "[MirrorLinkServer]" + ServiceCodec.class.getSimpleName();

	private ServiceDescription                     listener      = null;
	/**
	 * The setters store the caller's list itself, and removeEntries edits that same list in place.
	 */
	private Hashtable<Short, List<String>>         shortServices = null;
	private Hashtable<Integer, List<String>>       intServices   = null;
	/**
	 * Created lazily by addServiceId and addIntKey and returned directly by the getters, so
	 * callers share the live list.
	 */
	private List<Short>                            shortKeys     = null;
	private List<Integer>                          intKeys       = null;

	public ServiceCodec()
	{
		shortServices = new Hashtable<Short, List<String>>();
		intServices   = new Hashtable<Integer, List<String>>();
	}

	/**
	 * Remove <var>packageName</var> from every name list in <var>table</var>.
	 * Keys whose list becomes empty are removed from <var>table</var> and
	 * from <var>keys</var>.
	 * 
	 * @param table the hashtable
	 * @param keyset the key set of <var>table</var>
	 * @param keys the list of registered keys
	 * @param packageName the package name to be removed
	 */
	private static <E> void removeEntries(Hashtable<E, List<String>> table,
	    Set<E> keyset,
	    List<E> keys,
	    String packageName)
	{
		if (table != null) {
			// Iterate over a copy, since entries are removed from the table
			for(E e : new ArrayList<E>(keyset)) {
				List<String> l = table.get(e);
				if (l != null && l.contains(packageName)) {
					// Only the first occurrence is removed, and the key leaves the table and the
					// key list only once its last name is gone.
					l.remove(packageName);
					if (l.isEmpty()) {
						table.remove(e);
						if (keys.contains(e)) {
							keys.remove(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Each of the seven keys maps to its own Bundle whose VALUE starts as NaN, so entries missing
	 * from the input stay NaN after decoding.
	 */
	private static Bundle createDefaultBundle()
	{
		final String[] KEYS = { "0x64f8f3f1", "0x7581892a", "0x970e9047", "0x5ec654de", "0xc28b9440", "0x813c675d", "0x23234962" };
		Bundle b = new Bundle();

		for (String k : KEYS) {
			Bundle bi = new Bundle();

			bi.putDouble("VALUE", Double.NaN);

			b.putBundle(k, bi);
		}

		return b;
	}

	@Override
	public Bundle decodeBundle(byte[] bytes)
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		boolean success = true;
		Bundle gpsBundle = createDefaultBundle();
		long timestamp = 0;

		// Decode the value
		try {
			int payload_id = in.readInt();
			int payload_version = in.readUnsignedByte();

			// Any other id, or this id with another version, makes the result null.
			if (payload_id == 0xbad026d0 &&
			    payload_version == 0xa1) {
				int gps_record_count = in.readInt();

				for(int gps_record_num = 0; gps_record_num < gps_record_count; gps_record_num++) {
					int gps_key = in.readInt();
					int gps_type = in.readUnsignedByte();

					// Only entries of type 0x88 are read, and the first other type stops the loop
					// and makes the whole result null.
					if (gps_type == 0x88) {
						double gps_double = in.readDouble();

						// Keys are looked up as lowercase 8-digit hex, so 0x970e9047 becomes
						// "0x970e9047"; keys outside the seven defaults are read and dropped.
						Bundle gps_item = gpsBundle.getBundle(String.format("0x%08x", gps_key));

						if (gps_item != null) {
							gps_item.putDouble("VALUE", gps_double);
						}
					} else {
						Log.e(LOG_TAG, "not double so return null");

						success = false;
						break;
					}
				}

				if (success) {
					// After the entries a 0x81 byte is required; then if the next int is the
					// timestamp tag, a 0x86 byte and a long must follow, while any other int
					// leaves the timestamp at 0.
					if (in.readByte() == (byte) 0x81) {
						// End of the array, optionally followed by the timestamp
						if (in.readInt() == 0x59413fd1) {
							if (in.readUnsignedByte() == 0x86) {
								// Numeric value of type long
								timestamp = in.readLong();
							} else {
								success = false;
							}
						}
					} else {
						success = false;
					}
				}
			} else {
				success = false;
			}
		} catch(IOException ioe) {
			// Truncated input still yields the values read so far
			ioe.printStackTrace();
		} finally {
			try {
				in.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// For example, encodeBundle output ends right after 0x81, so the timestamp read hits end
		// of stream, is caught with success still true, and the result carries timestamp 0.
		if (success) {
			Bundle recordBundle = new Bundle();

			recordBundle.putBundle("0xbad026d0", gpsBundle);
			recordBundle.putLong("0x59413fd1", timestamp);

			return recordBundle;
		} else {
			return null;
		}
	}

	@Override
	public byte[] encodeBundle(Bundle bundle)
	{
		if(bundle == null) {
			return null;
		}

		// 101 bytes: 9 for id, version and count, 13 for each of the seven key/type/double entries
		// (91), and 1 for the end byte.
		ByteBuffer bb = ByteBuffer.allocate(101);

		/*
		 * Set the array header and count. The array holds seven doubles.
		 */
		bb.putInt(0xbad026d0);
		bb.put((byte) 0xa1);
		bb.putInt(7);

		// Set all the key/value pairs
		/*
		 * Select the correct field to add and add it - Order is important!!
		 */
		String [] nameStringArray = { "0x64f8f3f1", "0x7581892a", "0x970e9047",
		                              "0x5ec654de","0xc28b9440", "0x813c675d",
		                              "0x23234962"
		                            };

		// The index picks both the int key written and the name read, so the switch and
		// nameStringArray must stay in the same order.
		for (Integer i = 0; i < 7; i++) {
			int header = 0;

			switch(i) {
			case 0:
				header = 0x64f8f3f1;
				break;
			case 1:
				header = 0x7581892a;
				break;
			case 2:
				header = 0x970e9047;
				break;
			case 3:
				header = 0x5ec654de;
				break;
			case 4:
				header = 0xc28b9440;
				break;
			case 5:
				header = 0x813c675d;
				break;
			case 6:
				header = 0x23234962;
				break;
			default:
				break;
			}

			bb.putInt(header);
			bb.put((byte) 0x88);
			// Reads a flat bundle of doubles by name, and a missing name gives Bundle's default
			// 0.0 rather than NaN.
			bb.putDouble(bundle.getDouble(nameStringArray[i]));
		}

		// Done!
		bb.put((byte)0x81);

		return bb.array();
	}

	@Override
	public List<String> getNamesByKey(int key)
	{
		List<String> names = null;

		if (intServices != null) {
			names = intServices.get(key);
		}

		return names;
	}

	@Override
	public void setNamesByKey(int key, List<String> names)
	{
		if (intServices != null) {
			intServices.put(key, names);
		}
	}

	@Override
	public void removeNamesByKey(int key)
	{
		if (intServices != null) {
			intServices.remove(key);
		}
	}

	@Override
	public List<String> getServiceNames(short service)
	{
		List<String> names = null;

		if (shortServices != null) {
			names = shortServices.get(service);
		}

		return names;
	}

	@Override
	public void setServiceNames(short service, List<String> names)
	{
		if (shortServices != null) {
			shortServices.put(service, names);
			// names must hold at least one entry, since the log reads its first element.
			Log.d(LOG_TAG, "Registered service is " + " " + service + " " + " package is " + " " + names.get(0));
		}
	}

	@Override
	public void removeServiceKey(short service)
	{
		if (shortServices != null) {
			shortServices.remove(service);
		}
	}

	@Override
	public void removeServiceNames(String packageName)
	{
		// Remove entries where packageName is in its names list
		if (shortServices != null) {
			Set<Short> shortset = shortServices.keySet();

			// The live key set is passed in, and removeEntries copies it before deleting.
			removeEntries(shortServices, shortset, shortKeys, packageName);
		}

		// Remove entries where packageName is in its names list
		if (intServices != null) {
			Set<Integer> intset = intServices.keySet();

			removeEntries(intServices, intset, intKeys, packageName);
		}
	}

	@Override
	public ServiceDescription getCurrentService()
	{
		if(listener != null)
			return listener;
		else
			return null;
	}

	@Override
	public void setCurrentService(ServiceDescription listener)
	{
		// A null argument is ignored, so only clear resets the current service to null.
		if(listener != null) {
			this.listener = listener;
		}
	}

	@Override
	public void clear() 
	{
		listener = null;
		if(shortServices != null)
		{
			shortServices.clear();
			shortServices = null;
		}
		if(intServices != null)
		{
			intServices.clear();
			intServices = null;
		}
		if(shortKeys != null)
		{
			shortKeys.clear();
			shortKeys = null;
		}
		if(intKeys != null)
		{
			intKeys.clear();
			intKeys = null;
		}
	}

	@Override
	public List<Short> getServiceIds()
	{
		return shortKeys;
	}

	@Override
	public void addServiceId(short serviceId)
	{
		if(shortKeys == null)
			shortKeys = new ArrayList<Short>();
		shortKeys.add(serviceId);
	}

	@Override
	public void removeServiceId(short serviceId)
	{
		if(shortKeys != null)
			shortKeys.remove(Short.valueOf(serviceId));
	}

	@Override
	public List<Integer> getIntKeys()
	{
		return intKeys;
	}

	@Override
	public void addIntKey(int key)
	{
		if(intKeys == null)
			intKeys = new ArrayList<Integer>();
		intKeys.add(key);
	}

	@Override
	public void removeIntKey(int key)
	{
		if(intKeys != null)
			intKeys.remove(Integer.valueOf(key));
	}
}
