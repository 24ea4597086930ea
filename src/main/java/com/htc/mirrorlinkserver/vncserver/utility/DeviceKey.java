/*
 * Lists the MirrorLink device keys with their protocol key values and the Android key codes they
 * map to, where 0 means no Android mapping. Static helpers look keys up by protocol value, build
 * the server's supported-key bit mask from the mappings, and record which keys the client enabled,
 * using each constant's ordinal as its bit position. Enabled flags live in a concurrent map keyed
 * by thread id, so each thread that calls parse keeps its own settings in the shared constants.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.ConcurrentHashMap;

public enum DeviceKey
{
    Device_Phone_call(0x30000200, 0),
    Device_Phone_end( 0x30000201, 0),
    Device_Soft_left( 0x30000202, 0),
    Device_Soft_middle( 0x30000203, 0),
    Device_Soft_right( 0x30000204, 0),
    Device_Application( 0x30000205, 0),
    Device_Ok( 0x30000206, 0),
    Device_Delete( 0x30000207, 0),
    Device_Zoom_in( 0x30000208, 0),
    Device_Zoom_out( 0x30000209, 0),
    Device_Clear( 0x3000020A, 0),
    Device_Forward( 0x3000020B, 0),
    Device_Backward( 0x3000020C, KeyEvent.KEYCODE_BACK),
    Device_Home( 0x3000020D, KeyEvent.KEYCODE_HOME),
    Device_Search( 0x3000020E, 0),
    Device_Menu( 0x3000020F, 0);

    /**
     * A plain field shared by all threads, unlike the per-thread enabled map.
     */
    private boolean mIsMappingDisabled;
    /**
     * Sets bit n for each constant of ordinal n with a nonzero Android code; only Device_Backward
     * (ordinal 12) and Device_Home (ordinal 13) qualify, giving 0x3000.
     */
    public static int build()
    {
        int deviceKey = 0x0;
        for(DeviceKey value : DeviceKey.values())
        {
            if(value.getAndroidKeyValue() != 0)
                deviceKey |= (1 << value.ordinal());
        }
        return deviceKey;
    }

    /**
     * Linear search over protocol key values; returns null for an unknown code.
     */
    public static DeviceKey doesExist(int keyCode)
    {
        for( DeviceKey value : DeviceKey.values())
        {
            if( value.mKeyValue == keyCode )
                return value;
        }
        return null;
    }

    /**
     * True only for a known key that maps to an Android code, e.g. 0x3000020D; unknown keys give
     * false.
     */
    public static boolean isKeySupported(Integer keyCode)
    {
        for( DeviceKey value : DeviceKey.values())
        {
            if( keyCode == value.mKeyValue)
                return value.getAndroidKeyValue() != 0 ? true : false;
        }
        return false;
    }
    /**
     * Unknown key codes report false, the default.
     */
    public static boolean isMappingDisabled(int keyCode)
    {
        boolean mappingDisabled = false;
        for( DeviceKey value : DeviceKey.values())
        {
            if( keyCode == value.mKeyValue)
            {
                mappingDisabled = value.isMappingDisabled();
                break;
            }
        }
        Log.i("[MirrorLinkServer]", "Device isMappingDisabled : " + mappingDisabled);
        return mappingDisabled;
    }

    /**
     * Bit i of the mask enables the constant with ordinal i, so reordering the constants changes
     * which bit controls which key; every constant gets an entry, overwriting any earlier value
     * for the same thread.
     */
    public static synchronized void parse(long threadId, int deviceKeyEventSupport)
    {
        int i = 0;
        for(DeviceKey dk : DeviceKey.values())
        {
            if(((deviceKeyEventSupport >> i++) & 0x01 )== 1)
            {
                dk.mIsClientKeyEnabled.put(threadId, true);
            }
            else
            {
                dk.mIsClientKeyEnabled.put(threadId, false);
            }
        }
    }

    private ConcurrentHashMap<Long, Boolean> mIsClientKeyEnabled;
    private int mKeyValue;
    private int mAndroidKeyValue;

    DeviceKey(int keyValue, int androidKeyValue)
    {
        mKeyValue = keyValue;
        mAndroidKeyValue = androidKeyValue;
        mIsClientKeyEnabled = new ConcurrentHashMap<>();
        mIsMappingDisabled = false;
    }

    public int getAndroidKeyValue()
    {
        return mAndroidKeyValue;
    }

    public int getKeyValue()
    {
        return mKeyValue;
    }

    /**
     * Expects parse to have run for this thread id; without an entry, the null from the map fails
     * to unbox and throws NullPointerException.
     */
    public boolean isClientKeyEnabled(Long threadId)
    {
        return mIsClientKeyEnabled.get(threadId);
    }

    public boolean isMappingDisabled() { return mIsMappingDisabled; }

    /**
     * replace only updates an existing entry, so this has no effect for a thread id that parse has
     * not recorded.
     */
    public synchronized void setClientKey(long threadId, boolean clientKeyEnabled)
    {
        mIsClientKeyEnabled.replace(threadId, clientKeyEnabled);
    }

    public void setMappingDisabled(boolean mappingDisabled) {
        this.mIsMappingDisabled = mappingDisabled;
    }
}
