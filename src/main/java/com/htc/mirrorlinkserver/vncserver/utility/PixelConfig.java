/*
 * Describes two pixel layouts whose public fields stay zero until configure() runs on the
 * constant, which fills them in and returns that same constant so calls can chain.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

public enum PixelConfig {
	RGB565 {
		@Override
		public PixelConfig configure() {
			this.bytesPerPixel = 2;
			this.bitsPerPixel = 16;
			this.depth = 16;
			this.redMax = 31;
			this.greenMax = 63;
			this.blueMax = 31;
			// Red takes the top 5 bits (max 31), green the middle 6 (max 63) and blue the low 5,
			// filling 16 bits.
			this.redShift = 11;
			this.greenShift = 5;
			this.blueShift = 0;

			return this;
		}},
	ARGB888 {
		@Override
		public PixelConfig configure() {
			this.bytesPerPixel = 4;
			this.bitsPerPixel = 32;
			this.depth = 24;
			this.redMax = 255;
			this.greenMax = 255;
			this.blueMax = 255;
			this.redShift = 16;
			this.greenShift = 8;
			this.blueShift = 0;

			return this;
		}
	};
	
	public abstract PixelConfig configure();
	
	public int bytesPerPixel;
	public byte bitsPerPixel;
	public byte depth;
	public short redMax, greenMax, blueMax;
	public byte redShift, greenShift, blueShift;
}
