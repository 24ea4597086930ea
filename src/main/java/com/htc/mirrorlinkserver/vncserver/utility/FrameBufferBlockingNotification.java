/*
 * Decodes a framebuffer blocking notification. parse reads a rectangle, an application ID and a
 * 16-bit reason from a byte array, then splits the reason into one flag per blocking cause for the
 * getters and is-methods to return. Every value is cleared before each parse, so nothing carries
 * over from an earlier message.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class FrameBufferBlockingNotification {
	private static final String TAG = "[MirrorLinkServer] FrameBufferBlockingNotification";
	private boolean mAppCategoryBlock;
	private int mAppID;
	private boolean mAppIDBlock;
	private boolean mAppTrustLevelBlock;
	private int mBlockingReason;
	private boolean mContentCategoryBlock;
	private boolean mContentRuleBlock;
	private boolean mContentTrustLevelBlock;
	private boolean mFocusRemoteDisplayBlock;
	private int mHeight;
	private boolean mLayoutSupportBlock;
	private boolean mVisibleRemoteDisplayBlock;
	private int mWidth;
	private int mXPos;
	private int mYPos;
	
	
		public FrameBufferBlockingNotification() {
			initializeVariables();
		}
		
		private void initializeVariables() {
			mXPos = 0;
			mYPos = 0;
			mWidth = 0;
			mHeight = 0;
			mAppID = 0;
			mBlockingReason = 0;
			mContentCategoryBlock = false;
			mAppCategoryBlock = false;
			mContentTrustLevelBlock = false;
			mAppTrustLevelBlock = false;
			mContentRuleBlock = false;
			mAppIDBlock = false;
			mFocusRemoteDisplayBlock = false;
			mVisibleRemoteDisplayBlock = false;
			mLayoutSupportBlock = false;
		}
		
		public int getAppID() {
			return mAppID;
		}
		
		public int getBlockingReason() {
			return mBlockingReason;
		}
		
		public int getHeight() {
			return mHeight;
		}
		
		public int getWidth() {
			return mWidth;
		}
		
		public int getXPos() {
			return mXPos;
		}
		
		public int getYPos() {
			return mYPos;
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
		
		
		public boolean isContentCategoryBlocked() {
			return mContentCategoryBlock;
		}
		
		
		public boolean isContentRuleBlocked() {
			return mContentRuleBlock;
		}
		
		
		public boolean isContentTrustLevelBlocked() {
			return mContentTrustLevelBlock;
		}
		
		
		public boolean isFocusRemoteDisplayBlocked() {
			return mFocusRemoteDisplayBlock;
		}
		
		public boolean isLayoutSupportBlocked() {
			return mLayoutSupportBlock;
		}
		
		
		public boolean isVisibleRemoteDisplayBlocked() {
			return mVisibleRemoteDisplayBlock;
		}
		
		public void parse(byte[] data_p) throws IOException {

			initializeVariables();

			ByteArrayInputStream l_byteArrayInputStream = new ByteArrayInputStream(
					data_p);
			DataInputStream dataInputStream = new DataInputStream(
					l_byteArrayInputStream);

			// Needs fourteen bytes: four unsigned shorts, an int and an unsigned short. On a
			// shorter array, EOFException is thrown after the fields already read are set, and the
			// rest stay cleared.
			mXPos = dataInputStream.readUnsignedShort();
			mYPos = dataInputStream.readUnsignedShort();
			mWidth = dataInputStream.readUnsignedShort();
			mHeight = dataInputStream.readUnsignedShort();
			mAppID = dataInputStream.readInt();

			// The raw reason is kept whole, including bits that get no flag of their own.
			int l_reason = dataInputStream.readUnsignedShort();
			mBlockingReason = l_reason;

			// Bits 0 to 5 give content category, app category, content trust level, app trust
			// level, content rule and app ID, in that order. For example, 0x0201 sets only content
			// category and visible remote display.
			mContentCategoryBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mAppCategoryBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mContentTrustLevelBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mAppTrustLevelBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mContentRuleBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mAppIDBlock = (l_reason & 0x1) == 0x1;
			// Shifting by 3 skips bits 6 and 7, so the next three flags come from bits 8, 9 and
			// 10. Bits above 10 get no flag.
			l_reason = l_reason >> 3;
			mFocusRemoteDisplayBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mVisibleRemoteDisplayBlock = (l_reason & 0x1) == 0x1;
			l_reason = l_reason >> 1;
			mLayoutSupportBlock = (l_reason & 0x1) == 0x1;

			// Logged at debug level; the separate flags are not logged.
			Log.d(TAG, String.format("AppId: 0x%08X", mAppID));
			Log.d(TAG, "X : " + mXPos);
			Log.d(TAG, "Y : " + mYPos);
			Log.d(TAG, "W : " + mWidth);
			Log.d(TAG, "H : " + mHeight);
			Log.d(TAG, String.format("Reason : 0x%04X", mBlockingReason));

			dataInputStream.close();

		}
	
	

}
