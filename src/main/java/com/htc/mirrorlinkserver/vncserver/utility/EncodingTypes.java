/*
 * Lists encoding types, each with the integer ID that is written on the wire and a per-type client
 * support flag. Every constant writes a rectangle header through encode, and only RAW overrides it
 * to append pixel bytes after that header.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public enum EncodingTypes {
	// setting List of acceptable Encoding types of MirrorLinkServer
	RAW(0) {
		@Override
		public void encode(Rect rect, int bytesPerRow,
				ByteBuffer unencodedData, DataOutputStream dataOutputStream,
				PixelFormat serverPixelFormat_p, boolean byteCheckOnClient)
				throws IOException {

			super.encode(rect, bytesPerRow, unencodedData, dataOutputStream,
					serverPixelFormat_p, byteCheckOnClient);
			final byte[] array = unencodedData.array();

			if (byteCheckOnClient) {
				int l_heightOffset = rect.heightOffset;
				int l_height = rect.height;
				// l_bitsPerPixel holds bytes per pixel, and l_startRow holds the source row stride
				// in bytes. For example, with 32 bits per pixel, bytesPerRow 480 and a rect at x
				// 10, y 5, 100 wide, each row i is read from arrayOffset + 40 + i * 1920 and is
				// 400 bytes long.
				int l_bitsPerPixel = serverPixelFormat_p.getBitsPerPixel() / 8;
				int l_startRow = bytesPerRow * l_bitsPerPixel;
				int l_clientWidth = rect.width;
				int l_widthOffset = rect.widthOffset;

				final int startArrayPos = (l_widthOffset * l_bitsPerPixel)
						+ unencodedData.arrayOffset();

				final int sqSize = l_clientWidth * l_bitsPerPixel;

				for (int i = l_heightOffset; i < l_height + l_heightOffset; i++) {
					final int offset = startArrayPos + (i * l_startRow);
					dataOutputStream.write(array, offset, sqSize);
				}

			} else {
				// Without the check, the whole backing array is written from its offset, whatever
				// the rectangle.
				final int startArrayPos = unencodedData.arrayOffset();
				final int sqSize = unencodedData.capacity();
				dataOutputStream.write(array, startArrayPos, sqSize);
			}
		}
	},
	MLPSEUDOENCODING(-523), DESKTOPPSEUDOENCODING(-223), CONTEXINFOENCODING(
			-524), HSMLENCODING(-527);

	/**
	 * Enum constants are single instances, so this flag is shared by every user of the constant.
	 */
	private boolean mIsClientSupported = false;

	private final int mTypeID;

	EncodingTypes(int typeID) {
		mTypeID = typeID;

	}

	public void encode(Rect rect, int bytesPerRow,
			ByteBuffer unencodedDataReference, DataOutputStream dataOutputStream,
			PixelFormat serverPixelFormat_p, boolean byteCheckOnClient)
			throws IOException {
		// Writes twelve bytes: four shorts, then the ID as an int, so -523 goes out as 0xFFFFFDF5.
		dataOutputStream.writeShort(rect.widthOffset);
		dataOutputStream.writeShort(rect.heightOffset);
		dataOutputStream.writeShort(rect.width);
		dataOutputStream.writeShort(rect.height);
		dataOutputStream.writeInt(this.mTypeID);
	}

	public int getTypeId() {
		return this.mTypeID;
	}

	public boolean isClientSideEnabled() {
		return this.mIsClientSupported;
	}

	public void setClientSideEnable(boolean clientSupported) {
		this.mIsClientSupported = clientSupported;
	}
}
