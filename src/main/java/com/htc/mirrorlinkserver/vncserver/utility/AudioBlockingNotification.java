/*
 * Decodes an audio blocking notification payload into an application ID, a raw blocking reason and
 * five boolean flags derived from that reason. Callers construct the object once, call parse for
 * each payload, then read the results through the getters; each parse resets every field first.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * AudioBlockingNotification contains the audio blocking information
 * of Application
 *
 *
 */

public class AudioBlockingNotification {
    private final static String TAG = "[MirrorLinkServer] AudioBlockingNotification";

    /**
     * Reason value with no bits set, so every flag decodes to false.
     */
    public static final int BLOCK_REASON_UNBLOCKING = 0x00;
    /**
     * Equals bit 3 alone, the bit that parse maps to the global audio muted flag.
     */
    public static final int BLOCK_REASON_GLOBAL_AUDIO_MUTED = 0x08;

    private int mAppID;
    private int mBlockingReason;
    private boolean mAppCategoryBlock;
    private boolean mAppTrustLevelBlock;
    private boolean mAppIDBlock;
    private boolean mIsGlobalAudioMuted;
    private boolean mIsAudioStreamMuted;

    public AudioBlockingNotification() {
        initializeVariables();
    }

    private void initializeVariables() {
        mAppID = 0;
        mBlockingReason = 0;
        mAppCategoryBlock = false;
        mAppTrustLevelBlock = false;
        mAppIDBlock = false;
        mIsGlobalAudioMuted = false;
        mIsAudioStreamMuted = false;
    }

    public int getAppID() {
        return mAppID;
    }

    public int getBlockingReason() {
        return mBlockingReason;
    }

    public boolean isAppCategoryBlocked() {
        return mAppCategoryBlock;
    }

    public boolean isAppIDBlocked() {
        return mAppIDBlock;
    }

    public boolean isAppTrustLevelBlocked() {
        return mAppTrustLevelBlock;
    }

    public boolean isAudioStreamMuted() {
        return mIsAudioStreamMuted;
    }

    public boolean isGlobalAudioMuted() {
        return mIsGlobalAudioMuted;
    }

    public void parse(byte[] data) throws IOException {
        // Resetting first means that if the payload is shorter than six bytes and
        // readUnsignedShort throws, the fields hold zero and false rather than the previous
        // notification's values.
        initializeVariables();

        ByteArrayInputStream eis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(eis);

        byte[] appId = new byte[4];
        dis.read(appId, 0, appId.length);
        // Assembles the first four bytes as a big-endian value with each byte masked to unsigned,
        // e.g. bytes 00 00 01 02 give 258.
        mAppID = (appId[0] & 0xFF) << 24 | (appId[1] & 0xFF) << 16 | (appId[2] & 0xFF) << 8 | (appId[3] & 0xFF);

        mBlockingReason = dis.readUnsignedShort();
        Log.d(TAG, "App ID : " + mAppID + " Blocking Reason : " + mBlockingReason);
        Log.d(TAG, appId[0] + " " + appId[1] + " " + appId[2] + " " + appId[3]);

        // Bits 0 to 4 of the reason each set one flag; a reason of 0x0009 sets only the category
        // block and global mute flags.
        mAppCategoryBlock = ((mBlockingReason >> 0) & 0x01) == 1;
        mAppTrustLevelBlock = ((mBlockingReason >> 1) & 0x01) == 1;
        mAppIDBlock = ((mBlockingReason >> 2) & 0x01) == 1;
        mIsGlobalAudioMuted = ((mBlockingReason >> 3) & 0x01) == 1;
        mIsAudioStreamMuted = ((mBlockingReason >> 4) & 0x01) == 1;
    }
}
